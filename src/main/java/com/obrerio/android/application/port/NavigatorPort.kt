package com.obrerio.android.application.port

import com.obrerio.android.application.runtime.MiniAppRuntime
import com.obrerio.android.domain.navigation.NavEffect

/** Navigation effects the engine drives. */
interface NavigatorPort {
    /**
     * Every call carries its runtime, so one navigator can serve several runtimes.
     */
    suspend fun present(runtime: MiniAppRuntime, effect: NavEffect)

    /** Runtime going offscreen. */
    suspend fun detach(runtime: MiniAppRuntime)

    /** Runtime becoming the front app again. */
    suspend fun reattach(runtime: MiniAppRuntime)
}
