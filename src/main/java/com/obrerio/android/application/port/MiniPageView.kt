package com.obrerio.android.application.port

import com.obrerio.android.domain.navigation.PageEntry

/** The renderer-owned view of one page. */
interface MiniPageView {
    /**
     * Delivers [data] under [topic] to this page; null data is allowed.
     */
    fun broadcast(topic: String, data: Any?)

    suspend fun dispose()

    /** The entry this view is showing. */
    val entry: PageEntry
}
