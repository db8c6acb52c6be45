/*
 * Holds the current nav bar state and loading title, updated through PageChromeControl and
 * announced to listeners registered with observe, whose returned lambda unregisters them.
 */
package com.obrerio.android.presentation.page

import com.obrerio.android.infrastructure.bridge.api.PageChromeControl

class PageChrome(initial: NavBarState, val pageBackground: String?) : PageChromeControl {
    var navBar: NavBarState = initial
        private set

    var loading: String? = null
        private set

    private val listeners = mutableListOf<() -> Unit>()

    fun observe(listener: () -> Unit): () -> Unit {
        listeners += listener
        return { listeners -= listener }
    }

    override fun setNavBar(title: String?, background: String?, textStyle: String?) {
        // Null arguments keep the current value, so a field cannot be cleared through this call.
        navBar = navBar.copy(
            title = title ?: navBar.title,
            background = background ?: navBar.background,
            textStyle = textStyle ?: navBar.textStyle,
        )
        // Iterates a copy so listeners may unregister while being notified.
        listeners.toList().forEach { it() }
    }

    override fun setLoading(title: String?) {
        loading = title
        listeners.toList().forEach { it() }
    }
}
