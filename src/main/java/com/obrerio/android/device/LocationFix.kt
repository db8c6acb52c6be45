package com.obrerio.android.device

/** A position fix on the wire: `{latitude, longitude, accuracy, altitude?, speed?, timestamp}`. */
data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val altitude: Double?,
    val speed: Double?,
    val timestamp: Long,
) {
    fun toWire(): Map<String, Any> = buildMap {
        put("latitude", latitude)
        put("longitude", longitude)
        put("accuracy", accuracy)
        // A null altitude or speed omits the key entirely, so every map value stays non-null.
        altitude?.let { put("altitude", it) }
        speed?.let { put("speed", it) }
        put("timestamp", timestamp)
    }
}
