package com.obrerio.android.application.port

import com.obrerio.android.application.runtime.MiniAppRuntime
import com.obrerio.android.domain.navigation.PageEntry

/** Builds page views. */
interface MiniPageViewFactory {
    /** Optional prewarm of the render engine; default no-op. */
    fun warmUp() {}

    /**
     * Suspending; a prior [warmUp] call is optional since it defaults to a no-op.
     */
    suspend fun create(runtime: MiniAppRuntime, entry: PageEntry): MiniPageView
}
