package com.valmerix.ops.core.config

import com.obrerio.android.DwsAndroid

/**
 * The host's environment, read from the package config that [DwsAndroid.init] loads from the
 * assets: its `apiBaseUrl` is the office server. A package config without one runs the app in
 * demo mode, with no office server.
 */
object Env {
    /** The office server base URL, or empty in demo mode. */
    val apiBaseUrl: String
        get() = DwsAndroid.instance.config.packageConfig.apiBaseUrl?.toString().orEmpty()

    /** True when no office server is configured. */
    val demo: Boolean
        get() = apiBaseUrl.isEmpty()
}
