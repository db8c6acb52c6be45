package com.valmerix.ops.features.voice

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.valmerix.ops.App
import com.valmerix.ops.core.storage.TokenStore
import com.valmerix.ops.features.Bridge
import com.valmerix.ops.features.notifications.data.DwsMessagingService
import com.valmerix.ops.features.until
import com.valmerix.ops.features.voice.presentation.CallActivity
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
import org.robolectric.shadows.ShadowAudioRecord
import stubs.office.OfficeAccountStub
import stubs.sip.SipStandIn

/** Voice calls as the app joins them: the bridge APIs, the call screen, the push, against the office and SIP stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class VoiceCallsTest {
    private lateinit var office: OfficeAccountStub
    private lateinit var pbx: SipStandIn
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val koin get() = GlobalContext.get()

    @Before fun setUp() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(20); return n }
        })
        office = OfficeAccountStub().start()
        // The PBX knows the office account by its user name, with the session token as password.
        pbx = SipStandIn({ if (it == "an.nguyen") koin.get<TokenStore>().read() else null }).start()
        Bridge.call("dowaoffice.signIn", mapOf("phone" to "0901234567", "password" to "office123"), "dws.office.login")
    }

    @After fun tearDown() {
        koin.get<VoiceCalls>().hangup()
        Thread.sleep(300)
        pbx.stop(); office.stop()
        stopKoin()
    }

    @Suppress("UNCHECKED_CAST")
    private fun callState() = ((Bridge.call("dowaoffice.call.status") as Map<String, Any?>)["call"] as Map<String, Any?>?)?.get("state")

    @Test fun dialFromAMiniAppConnectsOnTheCallScreenAndHangsUp() {
        assertEquals(mapOf("started" to true), Bridge.call("dowaoffice.call.dial", mapOf("number" to "10-01", "name" to "Echo")))
        val screen = Robolectric.buildActivity(CallActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        until { callState() == "active" }
        val leg = pbx.callFor("1001")!!
        until { leg.echoed > 5 }
        assertEquals("ERR_BUSY", Bridge.errorCode("dowaoffice.call.dial", mapOf("number" to "1002")))
        assertEquals(mapOf("shown" to true), Bridge.call("dowaoffice.call.show"))
        assertEquals("ERR_INVALID_PARAMS", Bridge.errorCode("dowaoffice.call.setReceiving", mapOf("enabled" to "true")))
        Bridge.call("dowaoffice.call.hangup")
        until { leg.ended && callState() == "ended" }
        // The screen closes a moment after the call ends (its frames and delays run on the clock).
        repeat(250) { if (!screen.get().isFinishing) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        assertTrue(screen.get().isFinishing)
    }

    @Test fun incomingCallPushWakesThePhoneAndTheCallIsAnswered() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val push = Bundle().apply { putString("type", "incoming_call"); putString("caller", "0901234567") }
        Robolectric.buildService(DwsMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(push))
        until { pbx.registered("an.nguyen") }
        val leg = pbx.call("an.nguyen", from = "0901234567", name = "Khách")
        until { callState() == "incoming" }
        // The foreground service shows the call as it rings.
        val service = Robolectric.buildService(CallService::class.java).create().startCommand(0, 1).get()
        assertEquals("Khách", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        Robolectric.buildActivity(CallActivity::class.java, CallActivity.answerIntent(app)).setup()
        until { leg.status == 200 && callState() == "active" }
        until { leg.echoed > 5 }
        leg.hangup()
        until { callState() == "ended" }
    }
}
