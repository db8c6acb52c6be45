/*
 * Domain contract for listing and launching mini-apps, with failures returned as the Either's left
 * side.
 */
package com.valmerix.ops.features.miniapps.domain

import arrow.core.Either
import com.valmerix.ops.core.error.Failure

interface MiniAppRepository {
    suspend fun list(): Either<Failure, List<MiniApp>>
    /**
     * Only appId is required.
     */
    suspend fun open(
        appId: String,
        path: String? = null,
        params: String? = null,
        title: String? = null,
        iconUrl: String? = null,
        pathOnTop: Boolean = false,
    ): Either<Failure, Unit>
    suspend fun openByScan(): Either<Failure, Unit>
}
