package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.infrastructure.bridge.DwsBridgeHost

/** One group of `dws.*` API handlers sharing a [PageContext]. */
interface ApiGroup {
    /**
     * Registers each handler of this group on the given host.
     */
    fun install(host: DwsBridgeHost)
}
