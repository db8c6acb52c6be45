/*
 * Obtains device location fixes from the platform LocationManager, either once or as a stream.
 * current suspends until the chosen provider answers or the timeout passes, then falls back to the
 * newest last-known location among enabled providers. watch registers a listener and returns a
 * function that unregisters it. Both pick a provider through provider, run callbacks on the main
 * executor and convert each Location with toFix.
 */
package com.obrerio.android.device

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Reads location fixes from whichever provider is available. */
class LocationReader(context: Context) {
    /**
     * May be null on a device without a location service, in which case serviceEnabled reports
     * false, current throws and watch returns a no-op.
     */
    private val manager = context.getSystemService(LocationManager::class.java)
    private val executor = ContextCompat.getMainExecutor(context)

    fun serviceEnabled(): Boolean = manager?.let(LocationManagerCompat::isLocationEnabled) ?: false

    /** One fix from the best provider, inside [TIMEOUT_MS]; else the newest known one. */
    suspend fun current(highAccuracy: Boolean): LocationFix {
        val lm = manager ?: throw IOException("This device has no location service.")
        val provider = provider(lm, highAccuracy)

        // Null here means the 20-second timeout passed or the callback gave no location. Either
        // way the last-known fix with the largest time wins, so a GPS fix at time 1000 and a
        // network fix at 1500 yields the network fix.
        val fix = withTimeoutOrNull(TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val signal = CancellationSignal()
                // When the timeout cancels the coroutine, this also cancels the pending platform
                // request.
                continuation.invokeOnCancellation { signal.cancel() }
                @Suppress("DEPRECATION")
                LocationManagerCompat.getCurrentLocation(
                    lm, provider, signal, executor) { location ->
                    continuation.resume(location)
                }
            }
        } ?: lm.getProviders(true)
            .mapNotNull(lm::getLastKnownLocation)
            .maxByOrNull(Location::getTime)
            ?: throw IOException("The location is not available right now.")

        return fix.toFix()
    }

    /** Streams fixes until the returned `stop` is called. */
    fun watch(highAccuracy: Boolean, onFix: (LocationFix) -> Unit): () -> Unit {
        val lm = manager ?: return {}
        val listener = LocationListenerCompat { onFix(it.toFix()) }
        // Updates arrive every 2 seconds for high accuracy and every 10 seconds otherwise.
        val request = LocationRequestCompat.Builder(
            if (highAccuracy) 2_000L else 10_000L,
        )
            .setQuality(if (highAccuracy) LocationRequestCompat.QUALITY_HIGH_ACCURACY else LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY)
            .build()

        LocationManagerCompat.requestLocationUpdates(
            lm, provider(lm, highAccuracy), request, executor, listener)
        // Updates continue until the caller invokes this returned function.
        return { LocationManagerCompat.removeUpdates(lm, listener) }
    }

    /**
     * Prefers the fused provider on Android 12 and later when high accuracy is off. Otherwise it
     * takes GPS or network in the order the flag sets, then any enabled provider, and with none
     * enabled it still returns GPS. For example, high accuracy with only network enabled gives
     * network.
     */
    private fun provider(lm: LocationManager, highAccuracy: Boolean): String {
        val available = lm.getProviders(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            LocationManager.FUSED_PROVIDER in available && !highAccuracy)
            return LocationManager.FUSED_PROVIDER
        val preference = if (highAccuracy)
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else
            listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        return preference.firstOrNull(available::contains)
            ?: available.firstOrNull()
            ?: LocationManager.GPS_PROVIDER
    }

    private companion object {
        /** Timeout for a single fix. */
        const val TIMEOUT_MS = 20_000L
    }
}

/**
 * A missing accuracy becomes 0.0, while a missing altitude or speed becomes null.
 */
private fun Location.toFix() = LocationFix(
    latitude = latitude,
    longitude = longitude,
    accuracy = if (hasAccuracy()) this.accuracy.toDouble() else 0.0,
    altitude = if (hasAltitude()) altitude else null,
    speed = if (hasSpeed()) speed.toDouble() else null,
    timestamp = time,
)
