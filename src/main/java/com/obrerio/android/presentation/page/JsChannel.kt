package com.obrerio.android.presentation.page

import android.webkit.JavascriptInterface
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost

/**
 * Receives messages posted from page JavaScript and hands them to the bridge.
 */
class JsChannel(private val bridge: DwsBridgeHost) {
    @JavascriptInterface
    fun postMessage(message: String) {
        bridge.receive(message)
    }
}
