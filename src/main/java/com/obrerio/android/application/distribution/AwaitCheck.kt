package com.obrerio.android.application.distribution

import com.obrerio.android.domain.distribution.LaunchManifest
import kotlinx.coroutines.Deferred

private class AwaitCheck(private val check: Deferred<Result<LaunchManifest>>) {
    /**
     * await rethrows if the deferred itself failed; Result failures return normally.
     */
    suspend fun run(): Result<LaunchManifest> = check.await()
}
