/*
 * Adapts the DwsAndroid SDK to MiniAppRepository. Listing maps each SDK entry into a domain
 * MiniApp and runs inside catching. Both launch paths send the SDK's start result through one
 * private mapper, which turns it into an Either.
 */
package com.valmerix.ops.features.miniapps.data

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.valmerix.ops.core.error.Failure
import com.valmerix.ops.core.network.catching
import com.valmerix.ops.features.miniapps.domain.MiniApp
import com.valmerix.ops.features.miniapps.domain.MiniAppRepository
import com.obrerio.android.DwsAndroid
import com.obrerio.android.domain.runtime.MiniAppStartResult
import com.obrerio.android.domain.runtime.MiniStartOptions

/**
 * The SDK is reached through a supplier that is invoked on every call, so each operation uses
 * whatever instance it returns at that moment.
 */
class DwsMiniAppRepository(private val dws: () -> DwsAndroid) : MiniAppRepository {

    override suspend fun list(): Either<Failure, List<MiniApp>> = catching {
        dws().getMiniAppList().map {
            // The nested visibility category and defaultPinned become the flat category and pinned
            // fields.
            MiniApp(it.id, it.name, it.description, it.iconUrl, it.visibility.category, it.visibility.defaultPinned)
        }
    }

    override suspend fun open(
        appId: String, path: String?, params: String?, title: String?,
        iconUrl: String?, pathOnTop: Boolean,
    ): Either<Failure, Unit> {
        // Optional arguments pass to the SDK as-is, nulls included.
        val opts = MiniStartOptions(
            entryPath = path, pathOnTop = pathOnTop,
            params = params, title = title, iconUrl = iconUrl,
        )
        return result(dws().startMiniAppWithId(appId, opts))
    }

    override suspend fun openByScan(): Either<Failure, Unit> = result(dws().startMiniAppByScan())

    /** Maps a [MiniAppStartResult] to an [Either] by its result code. */
    private fun result(r: MiniAppStartResult): Either<Failure, Unit> =
        if (r.isOk || r.code == MiniAppStartResult.CANCELLED) {
            Unit.right()                                              // code 1009 is treated as success
        } else {
            // Known failure codes get fixed user-facing messages. Any other code uses the SDK's
            // own message, or a generic one when that is null.
            val msg = when (r.code) {
                MiniAppStartResult.NOT_FOUND -> "Mini-app không tồn tại hoặc chưa được thêm vào super-app."
                MiniAppStartResult.HOST_TOO_OLD -> "Mini-app cần phiên bản ứng dụng mới hơn."
                // Download failure and offline share one message that points to the network
                // connection.
                MiniAppStartResult.DOWNLOAD_FAILED, MiniAppStartResult.OFFLINE -> "Không tải được mini-app. Kiểm tra kết nối mạng."
                else -> r.message ?: "Không mở được mini-app."
            }
            // The raw result code is kept alongside the message.
            Failure.MiniApp(msg, r.code).left()
        }
}
