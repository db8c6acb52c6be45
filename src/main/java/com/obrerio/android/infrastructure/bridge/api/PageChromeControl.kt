package com.obrerio.android.infrastructure.bridge.api

/** The per-page chrome surface: the top bar (loading/navbar). */
interface PageChromeControl {
    /** Show the top bar in its loading state with [title]. */
    fun setLoading(title: String?)
    /** Show the title, background and text style of the navigation bar. */
    fun setNavBar(title: String?, background: String?, textStyle: String?)
}
