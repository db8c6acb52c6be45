package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.domain.navigation.PageEntry

/** Maps a [PageEntry] to the bridge's page info map. */
internal fun pageInfo(c: PageContext, e: PageEntry): Map<String, Any?> = mapOf(
    "pageId" to e.pageId,
    "route" to e.route,
    "query" to e.url.query,
    "params" to c.runtime.bundle.config.paramsFor(e.route),
    "isTab" to e.isTab,
    "shown" to (e in c.runtime.stack.pages),
)
