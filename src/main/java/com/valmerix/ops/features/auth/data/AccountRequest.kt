package com.valmerix.ops.features.auth.data

import kotlinx.serialization.Serializable

/**
 * Request payload for the `account` endpoints.
 */
@Serializable
data class AccountRequest(
    val username: String? = null,
    val password: String? = null,
    val otp: String? = null,
    val uID: Int? = null,
    val tbID: Int? = null,
    val device: DeviceDto? = null,
)
