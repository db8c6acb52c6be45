package com.valmerix.ops.features.auth.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * User profile payload returned by the auth backend.
 *
 * Some backend keys (`UId`, `UName`, …) differ from the property names; they
 * are mapped with [SerialName] so the field names stay idiomatic in Kotlin.
 */
@Serializable
data class UserProfileDto(
    val code: Int = 0,
    val error: String? = null,
    val type: String? = null,

    val tbID: Int? = null,
    @SerialName("UId") val userId: Int? = null,
    @SerialName("UName") val userName: String? = null,
    @SerialName("PFullName") val fullName: String? = null,
    @SerialName("OId") val unitId: Int? = null,
    @SerialName("OName") val unitName: String? = null,
    @SerialName("PoName") val positionName: String? = null,

    @SerialName("pTel") val phone: String? = null,
    val avatar: String? = null,
    val token: String? = null,

    val requireWEBverify: Boolean? = null,
    // Kept as raw JSON; not parsed into typed fields.
    val archiveOptions: JsonObject? = null,
) {
    /**
     * A payload without a `code` key defaults to 0, so it never counts as ok.
     */
    val isOk: Boolean get() = code == CODE_OK
    /**
     * Case-sensitive exact match, so a missing `type` or "OTP" yields false.
     */
    val needsOtp: Boolean get() = type == TYPE_OTP

    companion object {
        /**
         * Compared against the body's `code` field, not the HTTP status.
         */
        const val CODE_OK = 200
        const val TYPE_OTP = "otp"
    }
}
