package com.valmerix.ops.features.office.application

import com.obrerio.android.application.host.MiniApiCall
import com.obrerio.android.infrastructure.bridge.DwsBridgeException

/**
 * Chỉ chạy [block] khi mini-app gọi là first-party theo OfficePathPolicy.
 */
suspend fun firstParty(
    call: MiniApiCall,
    block: suspend () -> Any?,
): Any? {
    // The check runs before the block, so a call that is not first-party never triggers its side
    // effects.
    if (!OfficePathPolicy.isFirstParty(call.appId)) {
        throw DwsBridgeException("ERR_PERMISSION_DENIED", "Chỉ mini-app của DowaOffice được dùng API này.")
    }
    return block()
}
