package com.obrerio.android.application.runtime

/** Hears the launcher's lifecycle of each mini-app; called on the main thread. */
interface LaunchListener {
    /** [runtime] opened its first page. */
    fun onStarted(runtime: MiniAppRuntime)

    /** [runtime] closed and left the running list. */
    fun onClosed(runtime: MiniAppRuntime)

    /** [runtime] came to the foreground ([visible] true) or went to the background. */
    fun onVisibility(runtime: MiniAppRuntime, visible: Boolean)
}
