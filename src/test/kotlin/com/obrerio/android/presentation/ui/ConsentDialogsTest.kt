/*
 * Runs a page against a backend stub on a free port, calls bridge APIs through RunningPage.invoke
 * and answers each consent dialog by tapping a label. Results are then read with page.result. The
 * permission test walks camera access through three states: not yet asked by the OS, turned off
 * for the mini-app, and refused by the system. The second test covers a silent login, consent for
 * profile, phone and email with masked values, and per-template subscription boxes.
 */
package com.obrerio.android.presentation.ui

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.CheckBox
import android.widget.Switch
import com.obrerio.android.domain.identity.AccountInfo
import com.obrerio.android.presentation.RunningPage
import com.obrerio.android.presentation.RunningPage.Companion.tap
import com.obrerio.android.presentation.RunningPage.Companion.until
import com.obrerio.android.presentation.UiTesting.app
import com.obrerio.android.presentation.UiTesting.findText
import com.obrerio.android.presentation.UiTesting.idle
import com.obrerio.android.presentation.UiTesting.resultHop
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.dws.DwsBackendStub
import stubs.dws.UserAssertion

/** The consent dialogs, shown by the runtime's own use cases as a page calls the bridge. */
@RunWith(RobolectricTestRunner::class)
class ConsentDialogsTest {
    /**
     * Port 0 makes the OS pick a free port. The socket is closed by use before the stub binds that
     * port.
     */
    private val backend = DwsBackendStub(port = java.net.ServerSocket(0).use { it.localPort }).start()

    @After
    fun stop() {
        backend.stop()
        RunningPage.forgetDws()
    }

    /**
     * The decor view of the latest dialog, where labels are looked up.
     */
    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    @Test
    fun permissionExplainConfirmSettingsAndSystemBlock() {
        val page = RunningPage(backend)
        // The OS has not been asked yet: the host explains first, then the system asks.
        val first = page.invoke("permission.request", """{"name":"camera"}""")
        // tap returns the dialog's text, which must hold both the explanation and the reason for
        // camera access.
        val explained = tap("Continue")
        assertTrue(explained, explained.contains("DowaOffice needs access to your camera") && explained.contains("Scan document codes"))
        // The system request goes through a separate activity, so the test waits until its start
        // has been queued.
        until { shadowOf(app).peekNextStartedActivity() != null }
        val hop = resultHop()
        val asked = shadowOf(hop).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The system result is delivered by hand as granted. The host's own allow/deny dialog
        // still follows.
        hop.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        tap("Don’t Allow")
        // Denying in the host dialog fails the request even though the OS granted the permission.
        assertEquals("ERR_PERMISSION_DENIED", page.result(first))

        // Turned off for the mini-app: the settings dialog turns it back on.
        val second = page.invoke("permission.request", """{"name":"camera"}""")
        // Now that the mini-app's camera access is off, the request offers the settings dialog.
        tap("Open Settings")
        until { ShadowDialog.getLatestDialog().isShowing && findText(dialogView(), "Done") != null }
        (findText(dialogView(), "Camera") as Switch).performClick()
        tap("Done")
        // A null result means success. permission.get then reports the camera as granted.
        assertEquals(null, page.result(second))
        assertEquals("granted", (page.result(page.invoke("permission.get")) as Map<*, *>)["camera"])

        // Refused by the system for good: the dialog leads to the system settings.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val third = page.invoke("permission.request", """{"name":"camera"}""")
        // With the OS refusing, the dialog's text says camera access is off, and its button leads
        // out of the app.
        assertTrue(tap("Open Settings").contains("Camera access is off"))
        assertEquals("ERR_PERMISSION_DENIED", page.result(third))
        // The started activity is the system's application details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun loginProfileContactAndSubscribe() {
        // The lambda sets an account whose assertion provider issues a user assertion carrying a
        // phone and an email. The profile, phone and email calls read these values.
        val page = RunningPage(backend) {
            it.setAccount(AccountInfo("101", "User 101", assertionProvider = {
                UserAssertion.issue(mapOf("sub" to "101", "phone" to "0901234567", "email" to "ann@example.com"))
            }))
        }
        // Login asks nothing.
        assertTrue((page.result(page.invoke("auth.read")) as Map<*, *>)["code"] is String)

        // The desc string is shown in the consent dialog, as the next assertion checks.
        val profile = page.invoke("auth.profile", """{"desc":"To greet you"}""")
        assertTrue(tap("Allow").contains("To greet you"))
        assertEquals("User 101", ((page.result(profile) as Map<*, *>)["userInfo"] as Map<*, *>)["nickName"])

        val phone = page.invoke("auth.phone")
        // The dialog shows the phone masked, keeping the first three and last three digits. Deny
        // yields ERR_CANCELLED.
        assertTrue(tap("Deny").contains("090****567"))
        assertEquals("ERR_CANCELLED", page.result(phone))
        val email = page.invoke("auth.email")
        // The email is masked to its first letter plus the domain, and the result carries that
        // same masked string.
        assertTrue(tap("Allow").contains("a***@example.com"))
        assertEquals("a***@example.com", (page.result(email) as Map<*, *>)["masked"])

        // Each template has its own box; an unticked one is rejected.
        val subscribe = page.invoke("message.subscribe", """{"tmplIds":["mail.new","doc.due"]}""")
        // Waits until the subscribe dialog with its Allow button is showing.
        until { ShadowDialog.getLatestDialog().isShowing && findText(dialogView(), "Allow") != null }
        (findText(dialogView(), "Document due\nWhen a document you handle is due") as CheckBox).performClick()
        // idle lets the checkbox change take effect before Allow is tapped.
        idle()
        tap("Allow")
        // Only doc.due's box was clicked, and it is rejected while the untouched mail.new is
        // accepted. So the boxes start ticked.
        assertEquals(mapOf("mail.new" to "accept", "doc.due" to "reject"), page.result(subscribe))
    }
}
