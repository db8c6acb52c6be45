/*
 * Drives AndroidOsPermissions with a tracked host activity. status() reports a named permission's
 * state, and request() asks the system through a DwsResultActivity hop. answer() starts a camera
 * request, checks that the hop asked for CAMERA alone and feeds the chosen grant result back into
 * the hop. It then returns the Boolean that request() completed with.
 */
package com.obrerio.android.presentation.permission

import android.Manifest
import com.obrerio.android.application.port.OsPermissionStatus
import com.obrerio.android.presentation.UiTesting.app
import com.obrerio.android.presentation.UiTesting.onMain
import com.obrerio.android.presentation.UiTesting.resultHop
import com.obrerio.android.presentation.UiTesting.trackedHost
import com.obrerio.android.presentation.UiTesting.idle
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidOsPermissionsTest {
    private val os = AndroidOsPermissions(app, trackedHost().first)

    /**
     * getCompleted throws if status is still suspended after the looper idles, so status must
     * finish on the main thread.
     */
    private fun status(p: String) = onMain { os.status(p) }.getCompleted()

    /** Answers the permission dialog that the result hop opened. */
    private fun answer(granted: Boolean): Boolean? {
        val ask = onMain { os.request("camera") }
        val hop = resultHop()
        val requested = shadowOf(hop).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), requested.requestedPermissions.toList())
        // The grant is also recorded with the shadow app, so a later status() sees GRANTED and not
        // just the callback's answer.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result goes to the hop with the request code it used, as the system would deliver
        // it.
        hop.onRequestPermissionsResult(requested.requestCode, requested.requestedPermissions, intArrayOf(result))
        idle()
        return ask.getCompleted()
    }

    @Test
    fun cameraIsAskedThroughTheResultHop() {
        // Before any request has been made, the camera is NOT_DETERMINED.
        assertEquals(OsPermissionStatus.NOT_DETERMINED, status("camera"))
        assertTrue(answer(granted = true)!!)
        assertEquals(OsPermissionStatus.GRANTED, status("camera"))
    }

    @Test
    fun aRefusalWithoutRationaleSendsToSettings() {
        assertFalse(answer(granted = false)!!)
        assertEquals(OsPermissionStatus.PERMANENTLY_DENIED, status("camera"))
        // From Q on the album needs no permission at all.
        assertEquals(OsPermissionStatus.GRANTED, status("album"))
    }
}
