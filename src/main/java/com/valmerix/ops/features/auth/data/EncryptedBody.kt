package com.valmerix.ops.features.auth.data

import kotlinx.serialization.Serializable

/**
 * Request body wrapping a single encrypted payload string.
 */
@Serializable
data class EncryptedBody(val data: String)
