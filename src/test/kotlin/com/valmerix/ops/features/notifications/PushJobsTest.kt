package com.valmerix.ops.features.notifications

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.obrerio.android.DwsAndroid
import com.obrerio.android.presentation.screen.DwsMiniAppActivity
import com.valmerix.ops.App
import com.valmerix.ops.RunningApp
import com.valmerix.ops.StandIns
import com.valmerix.ops.features.Bridge
import com.valmerix.ops.features.notifications.data.DwsMessagingService
import com.valmerix.ops.navigation.NavCommands
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Push jobs as FCM would start them: the messaging service, the notification tap, the inbox. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class PushJobsTest {
    companion object {
        @ClassRule @JvmField val standIns = StandIns()
    }

    @get:Rule val run = RunningApp()

    private val service by lazy { Robolectric.buildService(DwsMessagingService::class.java).create().get() }
    private val notifications get() = shadowOf(run.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private fun onScreen(appId: String) = (run.top as? DwsMiniAppActivity)?.appId == appId && run.pageUrl() != null
    private fun opened(id: String) = standIns.dws.inbox("101").first { it["id"] == id }["opened"] == true

    private fun signedIn() {
        run.launch()
        run.until { onScreen("dws.office.login") }
        Bridge.call("dowaoffice.signIn", mapOf("phone" to "0901234567", "password" to "office123"), "dws.office.login")
        run.until { onScreen("dws.office.home") }
    }

    @Test
    fun aNewTokenIsRegisteredForTheUser() {
        signedIn()
        service.onNewToken("fcm-token-1")
        run.until { standIns.dws.devices.containsKey("fcm-token-1") }
        assertEquals("101", standIns.dws.devices.getValue("fcm-token-1")["userId"])
    }

}
