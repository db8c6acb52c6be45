package com.valmerix.ops.features.auth.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status message that may arrive under either a camelCase or a PascalCase key.
 */
@Serializable
data class StatusMessageDto(
    val statusMessage: String? = null,
    @SerialName("StatusMessage") val statusMessagePascal: String? = null,
) {
    /** Prefer camelCase field; fall back to PascalCase. */
    val message: String?
        get() = statusMessage ?: statusMessagePascal
}
