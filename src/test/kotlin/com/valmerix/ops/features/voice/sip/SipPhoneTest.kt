/*
 * Tests SipPhone end to end under Robolectric against a local SipStandIn PBX that accepts only
 * user alice with token tok-alice, covering registration and de-registration, auth failure,
 * failed, cancelled and declined calls, re-registration after the PBX restarts, RtpAudio's choice
 * of media peer and the silence watchdog. Everything runs in real time, so tests poll the phone's
 * registration and call values through waitFor instead of stepping a clock. setUp installs a paced
 * silent microphone and starts the PBX before the lazily built phone is first touched. tearDown
 * hangs up, goes offline and waits 300 ms before stopping the PBX, giving the phone time to send
 * its last requests.
 */
package com.valmerix.ops.features.voice.sip

import com.valmerix.ops.features.voice.media.RtpAudio
import com.valmerix.ops.features.voice.sip.SipPhone.Phase
import com.valmerix.ops.features.voice.sip.SipPhone.Registration
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import stubs.sip.SipStandIn

/** The phone as VoiceCalls builds it, against the SIP stand-in (stubs/src/stubs/sip). */
@RunWith(RobolectricTestRunner::class)
class SipPhoneTest {
    private lateinit var pbx: SipStandIn
    /**
     * A var read by the credentials lambda on each use, so a test can change it before going
     * online, as wrongTokenIsAuthFailed does with "stale".
     */
    private var token = "tok-alice"
    /**
     * Built on first access, which is always after setUp has started the PBX.
     */
    private val phone by lazy {
        SipPhone(host = "sip.pbx.example", port = 35070, credentials = { SipPhone.Credentials("alice", token) },
            wsUrl = "wss://sup.pbx.example/voice/sip-ws")
    }

    @Before fun setUp() {
        // A microphone that delivers 20 ms of silence per read, paced like the real one.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(20); return n }
        })
        // The PBX's credential lookup is this map's get, so any user other than alice gets null
        // and only tok-alice authenticates.
        pbx = SipStandIn(mapOf("alice" to "tok-alice")::get).start()
    }

    @After fun tearDown() {
        phone.hangup(); phone.setOnline(false)
        Thread.sleep(300)
        pbx.stop()
    }

    /**
     * Runs check every 20 ms and throws AssertionError naming what once ms (10 s by default) has
     * passed; check runs at least once even with ms of 0.
     */
    private fun waitFor(what: String, ms: Long = 10_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun online() {
        phone.setOnline(true)
        // Precondition for every call test: the phone must be Registered before it dials or is
        // called.
        waitFor("registration") { phone.registration.value == Registration.Registered }
    }

    @Test fun registersWithDigestAndDeregistersWhenOffline() {
        online()
        assertTrue(pbx.registered("alice"))
        phone.setOnline(false)
        waitFor("de-REGISTER") { !pbx.registered("alice") }
        assertEquals(Registration.Off, phone.registration.value)
    }

    @Test fun goingOfflineWhileARegisterAwaitsItsAnswerLeavesTheRegistrationOff() {
        pbx.stop()
        val asked = CountDownLatch(1)
        val held = CountDownLatch(1)
        // The PBX is restarted with a lookup that signals asked and then blocks on held, so the
        // REGISTER stays unanswered while the phone goes offline; finally releases it so the PBX
        // thread is not left waiting.
        pbx = SipStandIn({ asked.countDown(); held.await(); "tok-alice" }).start()
        try {
            phone.setOnline(true)
            assertTrue(asked.await(10, TimeUnit.SECONDS))
            phone.setOnline(false)
            // A fixed wait, not waitFor, because the point is that a late answer must not turn the
            // state back from Off.
            Thread.sleep(500)
            assertEquals(Registration.Off, phone.registration.value)
        } finally {
            held.countDown()
        }
    }

    @Test fun wrongTokenIsAuthFailed() {
        token = "stale"
        phone.setOnline(true)
        waitFor("auth failure") { phone.registration.value == Registration.AuthFailed }
        assertFalse(pbx.registered("alice"))
    }


    @Test fun failedDialsSayWhy() {
        online()
        phone.dial("1002", null)
        waitFor("busy") { phone.call.value?.phase == Phase.Ended }
        assertEquals("Máy bận", phone.call.value?.endReason)
        phone.dial("5555", null)
        // The first call already left phase Ended, so this wait checks the reason itself to see
        // the second call finish.
        waitFor("not found") { phone.call.value?.endReason == "Số không tồn tại" }
    }

    @Test fun cancelWhileRinging() {
        online()
        phone.dial("1003", null)
        waitFor("ringing") { phone.call.value?.phase == Phase.Ringing }
        phone.hangup()
        val leg = pbx.callFor("1003")!!
        // The call must end with 487 and the phone must also have sent the ACK for it.
        waitFor("CANCEL") { leg.status == 487 && leg.acked }
        assertEquals("Đã huỷ", phone.call.value?.endReason)
    }


    @Test fun incomingCallDeclined() {
        online()
        val leg = pbx.call("alice", from = "0901234567")
        waitFor("ringing") { phone.call.value?.phase == Phase.Incoming }
        phone.hangup()
        // Hanging up a call still in Incoming declines it, which the PBX leg sees as 603.
        waitFor("603") { leg.status == 603 }
        assertEquals("Đã từ chối", phone.call.value?.endReason)
    }

    @Test fun registersAgainAfterTheSocketDropsOnceTheBackOffHasPassed() {
        online()
        pbx.stop()
        // With the PBX down the phone's retry fails, and the same port is then served again by a
        // fresh PBX.
        waitFor("the failed retry") { phone.registration.value == Registration.Failed }
        pbx = SipStandIn(mapOf("alice" to "tok-alice")::get).start()
        // 20 s, because the phone only retries after its 5 s back-off.
        waitFor("registration after the back-off (5 s)", 20_000) { pbx.registered("alice") && phone.registration.value == Registration.Registered }
    }

    @Test fun theCallsAudioGoesOnlyToTheHostTheSdpNamed() {
        val peer = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 2_000 }
        // Peer and stranger are bound to different loopback addresses, so the two senders differ
        // by host, not just by port.
        val stranger = DatagramSocket(0, InetAddress.getByName("127.0.0.2")).apply { soTimeout = 500 }
        val audio = RtpAudio()
        try {
            audio.start(peer.localSocketAddress as InetSocketAddress, Sdp.PCMU, null)
            // A datagram from another host reaches the media port before the peer's first one.
            val rtp = ByteArray(172).also { it[0] = 0x80.toByte() }
            stranger.send(DatagramPacket(rtp, rtp.size, InetSocketAddress("127.0.0.1", audio.port)))
            Thread.sleep(200)
            // Must receive audio within 2 s or the SocketTimeoutException fails the test; the
            // stranger must get nothing within its 500 ms although it sent first.
            peer.receive(DatagramPacket(ByteArray(2048), 2048))
            assertThrows(SocketTimeoutException::class.java) { stranger.receive(DatagramPacket(ByteArray(2048), 2048)) }
        } finally {
            audio.stop(); peer.close(); stranger.close()
        }
    }

    @Test fun aCallThatFallsSilentIsHungUpByTheWatchdog() {
        online()
        phone.dial("1001", null)
        waitFor("answer") { phone.call.value?.phase == Phase.Active }
        val leg = pbx.callFor("1001")!!
        // The far end's audio stops; the watchdog (40 s of silence, checked every 5 s) sends BYE. It runs on real time.
        leg.rtp.close()
        // 55 s covers the 40 s of silence, up to 5 s more until the next check, and a margin.
        waitFor("the watchdog's BYE", 55_000) { leg.ended }
        assertEquals("Mất kết nối", phone.call.value?.endReason)
    }
}
