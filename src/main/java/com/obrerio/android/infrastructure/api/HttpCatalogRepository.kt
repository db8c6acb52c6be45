/*
 * Implements the catalog port by querying the runtime registry through DwsApiClient and mapping
 * each element of the returned JSON array to a listing with MiniAppListingDto.
 */
package com.obrerio.android.infrastructure.api

import com.obrerio.android.application.port.CatalogRepository
import com.obrerio.android.domain.catalog.MiniAppListing
import com.obrerio.android.infrastructure.http.DwsApiClient
import com.obrerio.android.infrastructure.json.asList
import com.obrerio.android.infrastructure.json.asMap

/** Registry queries: `/api/v1/runtime/miniapps` + `/apps/{appId}/children`. */
class HttpCatalogRepository(private val api: DwsApiClient) : CatalogRepository {

    override suspend fun miniApps(category: String?, pinnedOnly: Boolean): List<MiniAppListing> {
        // The pinned value is "true" only when pinnedOnly is set; otherwise it is null, like a
        // missing category.
        val q = mapOf(
            "category" to category,
            "pinned" to if (pinnedOnly) "true" else null,
        )
        return api.getJson("api/v1/runtime/miniapps", q).asList().map {
            MiniAppListingDto.fromJson(it.asMap())
        }
    }

    /**
     * The parent id is URL-encoded, so a slash in it becomes %2F and stays inside one path
     * segment.
     */
    override suspend fun children(parentAppId: String): List<MiniAppListing> =
        api.getJson("api/v1/runtime/apps/${encodedAppId(parentAppId)}/children")
            .asList().map { MiniAppListingDto.fromJson(it.asMap()) }
}
