/*
 * Carries device details for kotlinx serialization; every property is nullable and defaults to
 * null, so keys missing from the input decode to null.
 */
package com.valmerix.ops.features.auth.data

import kotlinx.serialization.Serializable

/**
 * Property names, with their exact capitalization, become the serialized keys.
 */
@Serializable
data class DeviceDto(
    val IdTb: Int? = null,
    val tkID: Int? = null,

    val DeviceId: String? = null,
    val Type: String? = null,
    val DeviceName: String? = null,
    val Brand: String? = null,
    val Model: String? = null,
    val BuildId: String? = null,
    val SystemVersion: String? = null,
    val Token: String? = null,
)
