package com.valmerix.ops.features.office.application

import com.valmerix.ops.core.device.DeviceStore
import com.valmerix.ops.features.office.data.OfficeApiClient
import com.valmerix.ops.features.office.data.OfficeResponse
import com.obrerio.android.DwsAndroid
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.json.Json
import java.io.IOException

/**
 * Các API mini-app của miền Office:
 *
 * - dowaoffice.profile         → hồ sơ phiên đăng nhập lấy từ cache (tải lại
 *                                trước khi trả nếu `refresh` = true)
 * - dowaoffice.request         → gọi API Office theo `method`/`path`
 * - dowaoffice.upload          → gửi `data` qua upload của API Office; chưa hỗ
 *                                trợ `files`
 */
class OfficeMiniAppApis(
    private val client: OfficeApiClient,
    private val store: DeviceStore,
) {
    fun install(dws: DwsAndroid) {
        dws.registerMiniAppApi("dowaoffice.profile") { call ->
            firstParty(call) {
                if (call.params["refresh"] == true) {
                    reloadProfile()
                }
                profile()
            }
        }
        dws.registerMiniAppApi("dowaoffice.request") { call ->
            firstParty(call) { request(call.params) }
        }
        dws.registerMiniAppApi("dowaoffice.upload") { call ->
            firstParty(call) { upload(call.params) }
        }
    }

    private fun profile(): Map<String, Any?> {
        val cached = store.cachedProfile
        val caches: Map<String, Any?> =
            cached?.let { runCatching { Json.parseObject(it) }.getOrNull() }
                ?: throw DwsBridgeException(NOT_LOGGED_IN, "")

        return mapOf(
            "userId" to caches["UId"],
            "userName" to caches["UName"],
            "fullName" to caches["PFullName"],
            "position" to caches["PoName"],
            "unit" to caches["OName"],
            "phone" to caches["pTel"],
            "avatar" to (caches["avatar"] as? String)?.takeIf { it.isNotBlank() },
            "unitId" to caches["OId"],
            "archiveOptions" to caches["archiveOptions"],
            "requireWEBverify" to (caches["requireWEBverify"] == true),
            "deviceId" to store.deviceId,
        )
    }

    /** Kéo hồ sơ mới từ máy chủ và lưu vào cache (bỏ `token`). Lỗi tự bắt —
     *  đừng chặn mini-app. */
    private suspend fun reloadProfile() {
        val response =
            runCatching { client.call(method = "GET", path = "account/info_Wtoken", payload = null) }.getOrNull()
                ?: return
        val body = response.body as? Map<String, Any?> ?: return
        if (response.status !in 200..299 || body["UId"] == null) {
            return
        }
        store.cachedProfile = Json.stringify(body.filterKeys { it != "token" })
    }

    /** Gọi API Office theo `method` (mặc định POST) và `path` (phải được
     *  OfficePathPolicy cho phép). `sealed` mặc định là true. */
    private suspend fun request(params: Map<String, Any?>): Map<String, Any?> {
        val method = ((params["method"] as? String) ?: "POST").uppercase()
        val path =
            (params["path"] as? String)?.trim()?.trimStart('/')
                ?: throw DwsBridgeException.invalid("Thiếu \"path\".")

        if (!OfficePathPolicy.isAllowed(path)) {
            throw DwsBridgeException.invalid("Đường dẫn không hợp lệ: $path")
        }

        return answer { client.call(method, path, params["data"], params["sealed"] as? Boolean ?: true) }
    }

    /** Gửi `data` qua upload của API Office dưới trường `dataField` (mặc định
     *  "data"). `files` chưa được hỗ trợ (ERR_UNIMPLEMENTED nếu truyền). */
    private suspend fun upload(params: Map<String, Any?>): Map<String, Any?> {
        val path =
            (params["path"] as? String)?.trim()?.trimStart('/')
                ?: throw DwsBridgeException.invalid("Thiếu \"path\".")

        if (!OfficePathPolicy.isAllowed(path)) {
            throw DwsBridgeException.invalid("Đường dẫn không hợp lệ: $path")
        }

        val files = params["files"] as? List<*> ?: emptyList<Any>()
        if (files.isNotEmpty()) {
            throw DwsBridgeException("ERR_UNIMPLEMENTED", "")
        }
        val dataField = (params["dataField"] as? String)?.takeIf { it.isNotBlank() } ?: "data"
        return answer { client.upload(path, params["data"], params["sealed"] as? Boolean ?: true, dataField) }
    }

    /**
     * Mã lỗi của miền Office (namespace `dowaoffice.*`).
     */
    private companion object {
        const val NOT_LOGGED_IN = "ERR_NOT_LOGGED_IN"
        const val NETWORK = "ERR_NETWORK"
        const val HTTP = "ERR_HTTP"
    }

    // `status == 401` → phiên hết hạn (ERR_NOT_LOGGED_IN); 2xx → trả `status`
    // và `data`; ngoài ra → ERR_HTTP.
    private suspend fun answer(call: suspend () -> OfficeResponse): Map<String, Any?> {
        val response =
            try {
                call()
            } catch (e: IOException) {
                throw DwsBridgeException(NETWORK, "")
            } catch (e: IllegalArgumentException) {
                throw DwsBridgeException.invalid(e.message ?: "")
            } catch (e: IllegalStateException) {
                throw DwsBridgeException(NETWORK, e.message ?: "")
            }

        if (response.status == 401) {
            throw DwsBridgeException(NOT_LOGGED_IN, "Phiên đăng nhập đã hết hạn.")
        }
        if (response.status in 200..299) {
            return mapOf("status" to response.status, "data" to response.body)
        }
        val body = response.body as? Map<String, Any?>
        val message = (body?.get("statusMessage") ?: body?.get("StatusMessage")) as? String
        throw DwsBridgeException(
            HTTP,
            message ?: "${response.status}).",
            mapOf("status" to response.status, "data" to response.body),
        )
    }
}
