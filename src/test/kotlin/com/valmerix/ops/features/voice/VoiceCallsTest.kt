/*
 * Exercises voice calling end to end under Robolectric: the dowaoffice.call.* bridge APIs,
 * CallActivity, CallService and the incoming_call push handled by DwsMessagingService. Each test
 * runs against an office account server and a SIP server started in setUp. setUp also feeds the
 * recorder a steady non-zero signal and signs in, so the SIP server accepts the account with the
 * current session token. Tests follow progress through callState and the SIP server's leg objects,
 * waiting with until or pump, and move the main looper's clock to reach timed behaviour. tearDown
 * hangs up, waits briefly, then stops both servers and Koin.
 */
package com.valmerix.ops.features.voice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.valmerix.ops.App
import com.valmerix.ops.RunningApp
import com.valmerix.ops.core.storage.TokenStore
import com.valmerix.ops.features.Bridge
import com.valmerix.ops.features.notifications.data.DwsMessagingService
import com.valmerix.ops.features.pump
import com.valmerix.ops.features.until
import com.valmerix.ops.features.voice.presentation.CallActivity
import com.valmerix.ops.features.voice.sip.SipPhone
import org.junit.After
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import stubs.office.OfficeAccountStub
import stubs.sip.SipStandIn

/**
 * Voice calls as the app joins them: the bridge APIs, the call screen, the push, against the office and SIP stand-ins.
 * VoiceCalls reads the time on Robolectric's clock, so its push window closes as the main looper's clock moves on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, instrumentedPackages = ["com.valmerix.ops.features.voice.VoiceCalls"])
class VoiceCallsTest {
    private lateinit var office: OfficeAccountStub
    private lateinit var pbx: SipStandIn
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val koin get() = GlobalContext.get()

    @Before fun setUp() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each recorder read fills the buffer with 1000 and sleeps 20 ms, giving a steady
            // non-silent signal the SIP leg can echo, and whose loss shows up as silence.
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int { a.fill(1000, off, off + n); Thread.sleep(20); return n }
        })
        office = OfficeAccountStub().start()
        // The PBX knows the office account by its user name, with the session token as password.
        pbx = SipStandIn({ if (it == "an.nguyen") koin.get<TokenStore>().read() else null }).start()
        // Signs in under the dws.office.login app id, which stores the session token the PBX
        // lambda reads.
        Bridge.call("dowaoffice.signIn", mapOf("phone" to "0901234567", "password" to "office123"), "dws.office.login")
    }

    @After fun tearDown() {
        // Hangs up any call still running and allows 300 ms for that to reach the SIP server
        // before it stops.
        koin.get<VoiceCalls>().hangup()
        Thread.sleep(300)
        pbx.stop(); office.stop()
        stopKoin()
    }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Hands an incoming_call data message straight to a newly created DwsMessagingService.
     */
    private fun push() = Robolectric.buildService(DwsMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage(Bundle().apply { putString("type", "incoming_call"); putString("caller", "0901234567") }))


    @Suppress("UNCHECKED_CAST")
    private fun callState() = ((Bridge.call("dowaoffice.call.status") as Map<String, Any?>)["call"] as Map<String, Any?>?)?.get("state")

    @Test fun dialFromAMiniAppConnectsOnTheCallScreenAndHangsUp() {
        // The dash in the number is dropped: the SIP server sees the leg as 1001.
        assertEquals(mapOf("started" to true), Bridge.call("dowaoffice.call.dial", mapOf("number" to "10-01", "name" to "Echo")))
        // dial starts CallActivity by intent, and the activity is built from that recorded intent.
        Robolectric.buildActivity(CallActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        until { callState() == "active" }
        val leg = pbx.callFor("1001")!!
        until { leg.echoed > 5 }
        // A second dial during a live call fails with ERR_BUSY.
        assertEquals("ERR_BUSY", Bridge.errorCode("dowaoffice.call.dial", mapOf("number" to "1002")))
        assertEquals(mapOf("shown" to true), Bridge.call("dowaoffice.call.show"))
        // call.show starts the same action as CallActivity.showIntent.
        assertEquals(CallActivity.showIntent(app).action, shadowOf(app).nextStartedActivity.action)
        // enabled must be a boolean; the string "true" is refused.
        assertEquals("ERR_INVALID_PARAMS", Bridge.errorCode("dowaoffice.call.setReceiving", mapOf("enabled" to "true")))
        Bridge.call("dowaoffice.call.hangup")
        until { leg.ended && callState() == "ended" }
    }

    @Test fun incomingCallPushWakesThePhoneAndTheCallIsAnswered() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push()
        // The push registers the phone with the SIP server, and only then can the server ring the
        // account.
        until { pbx.registered("an.nguyen") }
        val leg = pbx.call("an.nguyen", from = "0901234567", name = "Khách")
        until { callState() == "incoming" }
        // The foreground service shows the call as it rings.
        val service = Robolectric.buildService(CallService::class.java).create().startCommand(0, 1).get()
        // Started while ringing, the service's foreground notification carries the caller's name
        // as its title.
        assertEquals("Khách", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        // answerIntent answers the ringing call; status 200 on the leg shows the answer reached
        // the SIP server.
        Robolectric.buildActivity(CallActivity::class.java, CallActivity.answerIntent(app)).setup()
        until { leg.status == 200 && callState() == "active" }
        until { leg.echoed > 5 }
        leg.hangup()
        until { callState() == "ended" }
    }

    @Test fun callScreenMutesRoutesToTheSpeakerSendsDigitsAndTheNotificationHangsUp() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        // A built-in speaker is listed as available so the speaker control has a device to route
        // to.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        val screen = Robolectric.buildActivity(CallActivity::class.java, CallActivity.dialIntent(app, "1001", "Echo", null)).setup().get()
        // It shows over the lock screen and asks for the microphone.
        assertTrue(shadowOf(screen).showWhenLocked && shadowOf(screen).turnScreenOn)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        pump { callState() == "active" }
        val leg = pbx.callFor("1001")!!
        // Waits for echoed audio that is not silent, so muting later shows as a change to silence.
        pump { leg.echoed > 5 && !leg.silent }
        // Each control is clicked once it shows (the screen recomposes on the looper's frames).
        val ui = RunningApp()
        fun tap(label: String) = pump { runCatching { ui.click(label, screen) }.isSuccess }
        tap("Tắt tiếng")
        // Mute must reach both the audio, where the leg goes silent, and the call state's muted
        // flag.
        pump { leg.silent && koin.get<VoiceCalls>().call.value?.muted == true }
        tap("Loa ngoài")
        pump { audio.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        tap("Bàn phím"); tap("5"); tap("#")
        // Keypad digits arrive in order at the leg: 5, then #.
        pump { leg.digits.toString() == "5#" }
        // With the microphone granted the service runs with the types its manifest declares; its
        // ongoing-call notification hangs up through CallActionReceiver.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = Robolectric.buildService(CallService::class.java).create().startCommand(0, 1).get()
        val declared = app.packageManager.getServiceInfo(ComponentName(app, CallService::class.java), 0).foregroundServiceType
        // The manifest declares the phone-call and microphone types, and the running service must
        // use both once RECORD_AUDIO is granted.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, declared)
        assertEquals(declared, service.foregroundServiceType)
        // Sending the notification's hang-up PendingIntent ends the leg and the call, and stops
        // the service.
        shadowOf(service).lastForegroundNotification.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!.send()
        pump { leg.ended && callState() == "ended" && shadowOf(service).isStoppedBySelf }
    }

    @Test fun inTheForegroundTheCallerCancellingIsAMissedCallAndLeavingGoesOffline() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val front = Robolectric.buildActivity(Activity::class.java).setup()
        until { pbx.registered("an.nguyen") }
        val leg = pbx.call("an.nguyen", from = "0901234567", name = "Khách")
        until { callState() == "incoming" }
        leg.hangup()
        // The caller hanging up before an answer leaves a missed-call notification naming the
        // caller with the number in brackets.
        until { callState() == "ended" && notifications.any { it.category == Notification.CATEGORY_MISSED_CALL } }
        val missed = notifications.single { it.category == Notification.CATEGORY_MISSED_CALL }
        assertEquals("Khách (0901234567)", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Out of the foreground, the phone goes offline once the delay (15 s) has passed.
        front.stop()
        // 16 s of main-looper time passes the 15 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        until { !pbx.registered("an.nguyen") }
    }

    @Test fun aPushWithNoCallKeepsThePhoneOnlineForItsWindowThenLeavesAMissedCallNotice() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push()
        // The push alone registers the phone; no call follows it.
        until { koin.get<VoiceCalls>().registration.value == SipPhone.Registration.Registered }
        val service = Robolectric.buildService(CallService::class.java).create().startCommand(0, 1).get()
        // With no caller name the title carries only the number.
        assertEquals("Cuộc gọi đến: 0901234567", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // No call within the window (30 s): the service gives up, a missed-call notice follows, then the phone goes offline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // 31 s passes the 30 s window, so the service has stopped itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
        val missed = notifications.single { it.category == Notification.CATEGORY_MISSED_CALL }
        assertEquals("0901234567", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Right after the window the phone is still registered; it goes offline only after a
        // further 16 s passes the 15 s delay.
        assertTrue(pbx.registered("an.nguyen"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        until { !pbx.registered("an.nguyen") }
    }
}
