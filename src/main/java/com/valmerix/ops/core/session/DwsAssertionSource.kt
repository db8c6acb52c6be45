package com.valmerix.ops.core.session

import com.valmerix.ops.features.office.data.OfficeApiClient

/**
 * The DWS user assertion of the signed-in office user: the office server issues it at
 * `GET dws/assertion` as `{"assertion": "..."}`. Null when the server gives none.
 */
class DwsAssertionSource(private val office: OfficeApiClient) : suspend () -> String? {
    override suspend fun invoke(): String? {
        val res = office.call("GET", "dws/assertion", null)
        if (res.status !in 200..299) return null
        return (res.body as? Map<*, *>)?.get("assertion") as? String
    }
}
