/*
 * Suspend, read-only queries that return mini-app listings, filtered by category and pinned flag
 * or by parent app.
 */
package com.obrerio.android.application.port

import com.obrerio.android.domain.catalog.MiniAppListing

/** Read access to the app catalog. */
interface CatalogRepository {
    suspend fun miniApps(category: String? = null, pinnedOnly: Boolean = false): List<MiniAppListing>

    suspend fun children(parentAppId: String): List<MiniAppListing>
}
