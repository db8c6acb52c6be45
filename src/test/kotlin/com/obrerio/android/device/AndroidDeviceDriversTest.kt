/*
 * Exercises AndroidDeviceDrivers under Robolectric, with the shadow LocationManager feeding GPS
 * fixes and the test answering the screens the drivers open. Each scan or pick test starts the
 * driver call on the main thread through onMain, fetches the activity returned by resultHop(),
 * reads the intent it started for a result, and answers it with receiveResult. The test then runs
 * idle() or await so the suspended call can finish. The drivers instance is built once per test
 * with English texts.
 */
package com.obrerio.android.device

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import com.google.zxing.client.android.Intents
import com.obrerio.android.presentation.UiTesting.app
import com.obrerio.android.presentation.UiTesting.await
import com.obrerio.android.presentation.UiTesting.idle
import com.obrerio.android.presentation.UiTesting.onMain
import com.obrerio.android.presentation.UiTesting.resultHop
import com.obrerio.android.presentation.UiTesting.trackedHost
import com.obrerio.android.presentation.scan.DwsScannerActivity
import com.obrerio.android.presentation.ui.Texts
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidDeviceDriversTest {
    /**
     * English texts are passed here, and the scan test expects "Close" as the scanner's close
     * label.
     */
    private val drivers = AndroidDeviceDrivers(app, trackedHost().first, { "Ops" }, { Texts.of("en") })
    /**
     * Shadow of the system LocationManager, used to switch providers on and to push simulated
     * fixes.
     */
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java)!!)

    /**
     * Fixes differ only in latitude, so each assertion tells them apart by that one value.
     */
    private fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 105.8; accuracy = 5f; time = 1_000L
    }

    @Test
    fun locationFixesAndWatch() {
        // Permission, the location switch and the GPS provider are all set before
        // locationServiceEnabled is expected to be true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertTrue(drivers.locationServiceEnabled())

        val seen = mutableListOf<LocationFix>()
        // watchLocation returns a stop function, and fixes arrive through the callback.
        val stop = drivers.watchLocation(highAccuracy = true) { seen += it }
        locations.simulateLocation(fix(21.0))
        // idle() lets the main looper deliver the simulated fix before the list is read.
        idle()
        assertEquals(21.0, seen.single().latitude, 0.0)
        // After stop(), the fix at 22.0 must not reach the callback, so seen keeps one entry.
        stop()
        locations.simulateLocation(fix(22.0))
        idle()
        assertEquals(1, seen.size)

        // A single fix takes the freshest one.
        assertEquals(22.0, await(onMain { drivers.currentLocation(highAccuracy = true) }).latitude, 0.0)
    }

    @Test
    fun scanReturnsTheCodeFromTheScanner() {
        // The handle completes only after the hop receives a result, and getCompleted is read
        // after idle().
        val scan = onMain { drivers.scan() }
        val hop = resultHop()
        val started = shadowOf(hop).nextStartedActivityForResult
        // The scanner screen is started for a result as DwsScannerActivity and carries the close
        // label as an extra.
        assertEquals(DwsScannerActivity::class.java.name, started.intent.component?.className)
        assertEquals("Close", started.intent.getStringExtra("dws.scan.close"))
        // The reply uses zxing's Intents.Scan keys, and the format "DATA_MATRIX" must come back as
        // "dataMatrix".
        shadowOf(hop).receiveResult(
            started.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "dws://open?appId=a").putExtra(Intents.Scan.RESULT_FORMAT, "DATA_MATRIX"),
        )
        idle()
        assertEquals(ScanResult("dws://open?appId=a", "dataMatrix"), scan.getCompleted())
    }

    @Test
    fun cancelledScanIsNull() {
        val scan = onMain { drivers.scan() }
        val hop = resultHop()
        // A cancelled result with no data intent completes the scan with null.
        shadowOf(hop).receiveResult(shadowOf(hop).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertNull(scan.getCompleted())
        // formatName turns null into "unknown" and "EAN_13" into "ean13", in the same style as
        // "dataMatrix".
        assertEquals("unknown", CodeScanner.formatName(null))
        assertEquals("ean13", CodeScanner.formatName("EAN_13"))
    }

    @Test
    fun pickedDocumentIsCopied() {
        // The source holds known text, so the copy can be compared with it.
        val source = File(app.cacheDir, "in.pdf").apply { writeText("%PDF-1.4") }
        val target = File(app.filesDir, "out.pdf")
        // At most one document, filtered to PDF, and a lambda that names the file the driver
        // copies into.
        val picked = onMain { drivers.pickDocuments(1, arrayOf("application/pdf")) { target } }
        val hop = resultHop()
        val started = shadowOf(hop).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(hop).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        // await returns once the copy is done, and the single picked entry points at target.
        assertEquals(target, await(picked).single().file)
        assertEquals("%PDF-1.4", target.readText())
    }
}
