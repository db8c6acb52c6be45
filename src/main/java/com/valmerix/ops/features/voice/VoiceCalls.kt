package com.valmerix.ops.features.voice

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.valmerix.ops.core.device.DeviceStore
import com.valmerix.ops.core.network.HttpClient
import com.valmerix.ops.core.storage.TokenStore
import com.valmerix.ops.features.auth.application.SessionManager
import com.valmerix.ops.features.auth.data.UserProfileDto
import com.valmerix.ops.features.voice.presentation.CallActivity
import com.valmerix.ops.features.voice.sip.SipPhone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the single [SipPhone] and ties it to the app lifecycle, the sign-in state,
 * incoming-call pushes, ringing and audio routing.
 */
class VoiceCalls(
    private val context: Context,
    private val tokens: TokenStore,
    private val store: DeviceStore,
    private val session: SessionManager,
    private val scope: CoroutineScope,
) {
    val phone = SipPhone(
        host = "sip.pbx.example",
        port = 35070,
        credentials = { credentials() },
        wsUrl = "wss://sup.pbx.example/voice/sip-ws".ifBlank { null },
    )

    val call: StateFlow<SipPhone.CallSnapshot?> get() = phone.call
    val registration: StateFlow<SipPhone.Registration> get() = phone.registration

    @Volatile
    var pushedCaller: String = ""
        private set
    @Volatile
    var pushedLine: String? = null
        private set

    private val _speaker = MutableStateFlow(false)
    val speaker = _speaker.asStateFlow()

    private val audio = context.getSystemService(AudioManager::class.java)
    private var focus: AudioFocusRequest? = null
    private val ringer = Ringer(context)
    private var ringback: ToneGenerator? = null
    private val prefs = context.getSharedPreferences("voice", Context.MODE_PRIVATE)

    /**
     * Receiving defaults to on when no choice has been saved.
     */
    private val _receiving = MutableStateFlow(prefs.getBoolean(KEY_RECEIVING, true))
    val receiving = _receiving.asStateFlow()

    /** Pending delayed switch to offline, see [update]. */
    private var offline: Job? = null
    /** End of the wake window after a push, as an absolute time in ms. */
    private var wakeUntil = 0L
    /** Id of the last incoming call counted in [rings], so one call counts once. */
    private var lastRing: String? = null
    private var rings = 0

    private var started = 0
    private var lastEnded: String? = null
    val signedIn: Boolean get() = session.state.value is SessionManager.State.SignedIn
    /** The SIP user name of the saved account, if any. */
    fun account(): String? = credentials()?.user
    val inForeground: Boolean get() = started > 0

    /**
     * Tracks started activities and starts watching the sign-in state, the call
     * state and the network.
     */
    fun start(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) {
                started++; update()
            }

            override fun onActivityStopped(a: Activity) {
                // The count never drops below zero. An activity that started before start()
                // registered this callback is still counted down when it stops.
                started = maxOf(0, started - 1); update()
            }

            override fun onActivityCreated(a: Activity, s: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, o: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })

        scope.launch {
            // This starts false, so a first emission that is already signed out does not hang up.
            var wasIn = false
            session.state.collect { s ->
                val inNow = s is SessionManager.State.SignedIn
                // hang up only on a signed-in -> signed-out change
                if (!inNow && wasIn) phone.hangup()
                // re-register under the current account
                if (inNow) phone.refresh()
                wasIn = inNow
                update()
            }
        }

        // drive the foreground service, ringer, audio routing and
        // notifications from the call state
        scope.launch { phone.call.collect { c -> onCall(c) } }

        watchNetwork()
    }

    /**
     * Should the phone be registered right now:
     *  - never while signed out;
     *  - with receiving off, only while a call is live;
     *  - otherwise while in the foreground, while a call is live, or inside the
     *    wake window of a push.
     */
    private fun wantOnline(): Boolean {
        if (!signedIn) return false
        // A null snapshot counts as not live.
        val live = phone.call.value?.let { it.phase != SipPhone.Phase.Ended } == true
        return when {
            // With receiving off, being in the foreground or inside a push window does not count.
            !_receiving.value -> live
            else -> inForeground || live || System.currentTimeMillis() < wakeUntil
        }
    }

    /** Turns receiving calls on or off and saves the choice. */
    fun setReceiving(on: Boolean) {
        if (on == _receiving.value) return
        prefs.edit().putBoolean(KEY_RECEIVING, on).apply()
        _receiving.value = on
        // Drop any open wake window, so turning receiving back on does not revive an old push
        // window.
        if (!on) wakeUntil = 0L
        update()
    }

    private fun update() {
        // Only one delayed offline job exists at a time. Any later update, online or not, cancels
        // the pending one.
        offline?.cancel()
        // going offline waits OFFLINE_DELAY_MS and re-checks; a later update cancels it
        if (wantOnline()) phone.setOnline(true) else offline = scope.launch {
            delay(OFFLINE_DELAY_MS)
            if (!wantOnline()) phone.setOnline(false)
        }
    }

    /**
     * Refreshes the SIP registration when the default network changes — not on
     * the first network seen.
     */
    private fun watchNetwork() {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        // If registration throws, network watching is skipped and start() still finishes.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                private var last: Network? = null
                override fun onAvailable(network: Network) {
                    // last is null on the first callback, so there is no refresh then. A network
                    // that is announced again also gets no refresh.
                    if (last != null && last != network) phone.refresh()
                    last = network
                }
            })
        }
    }

    /** SIP credentials: the cached profile's user name with the stored token as
     *  password, or null when either is missing. */
    private fun credentials(): SipPhone.Credentials? {
        // A blank token is treated like a missing one.
        val token = tokens.read()?.takeIf { it.isNotBlank() } ?: return null
        val raw = store.cachedProfile ?: return null
        // A profile that fails to parse, or has a blank user name, gives no credentials.
        val user = runCatching { HttpClient.json.decodeFromString(UserProfileDto.serializer(), raw) }
            .getOrNull()?.userName?.trim().orEmpty()
        if (user.isEmpty()) return null
        return SipPhone.Credentials(user = user, password = token)
    }

    /**
     * Handles an incoming-call push: keeps the phone online for [WAKE_MS] and
     * posts a missed-call notice if no call rang in that time.
     */
    fun onIncomingCallPush(data: Map<String, String>) {
        // The push is handled when signed in or when a token is stored. With receiving off, it is
        // dropped entirely.
        if ((!signedIn && tokens.read() == null) || !_receiving.value) return
        pushedLine = data["line"]?.takeIf { it.isNotBlank() }
        var caller: String? = data["callerName"]?.takeIf { it.isNotBlank() }
        if (caller != null) {
            val number = data["caller"].orEmpty()
            // For example, callerName "A" with caller "123" gives "A (123)". Without a name, the
            // bare number is used, or an empty string.
            if (number.isNotEmpty()) caller = "$caller ($number)"
        }
        pushedCaller = caller ?: data["caller"].orEmpty()
        // For example, customerCode "7" turns "A (123)" into "A (123) · KH 7".
        data["customerCode"]?.takeIf { it.isNotBlank() }?.let { pushedCaller = "$pushedCaller · KH $it" }

        wakeUntil = System.currentTimeMillis() + WAKE_MS
        // Snapshot of the ring count, compared once the wake window has closed.
        val before = rings
        CallService.start(context)
        phone.setOnline(true)
        phone.refresh()
        // once the wake window closes without a ring, post a missed-call notice,
        // with a reason when the phone is not registered
        scope.launch {
            // Wait one second past the window, so that the update() below sees wakeUntil as passed
            // and can schedule going offline.
            delay(WAKE_MS + 1_000)
            // rings counts every incoming call, so any call that rang during the window stops the
            // notice, not only the pushed one.
            if (rings == before) {
                // The reason is given only when the phone is not registered.
                val why = if (phone.registration.value == SipPhone.Registration.Registered) null
                else "không kết nối được tổng đài"
                CallNotifications.missedPush(context, pushedCaller, pushedLine, why)
            }
            update()
        }
    }

    fun openDial(number: String, name: String?, line: String? = null) {
        context.startActivity(CallActivity.dialIntent(context, number, name, line))
    }

    /** Brings the call screen forward if a call is live; returns whether it did. */
    fun showCall(): Boolean =
        phone.call.value?.takeIf { it.phase != SipPhone.Phase.Ended }?.let {
            context.startActivity(CallActivity.showIntent(context))
            true
        } ?: false

    fun dial(number: String, name: String?, line: String? = null) = phone.dial(number, name, line)
    fun answer() = phone.answer()
    fun hangup() = phone.hangup()
    fun setMuted(muted: Boolean) = phone.setMuted(muted)
    fun dtmf(digit: Char) = phone.dtmf(digit)

    fun setSpeaker(on: Boolean) {
        _speaker.value = on
        routeAudio(on)
    }

    /**
     * Every change of the current call, from dial to answer to drop.
     * Runs whether or not the call Activity is up.
     */
    private fun onCall(c: SipPhone.CallSnapshot?) {
        if (c == null) return
        if (c.phase == SipPhone.Phase.Ended) {
            // Cleanup runs once per call id, even if the Ended snapshot is emitted again.
            if (lastEnded == c.id) return
            lastEnded = c.id
            ringer.stop()
            stopRingback()
            releaseAudio()
            CallNotifications.cancel(context)
            // an unanswered incoming call gets a missed-call notification
            if (c.incoming && c.endReason == MISSED) CallNotifications.missed(context, c)
            context.stopService(Intent(context, CallService::class.java))
            // Now that the call is no longer live, this can schedule going offline.
            update()
            return
        }

        // count an incoming call that rang; one call counts once
        if (c.phase == SipPhone.Phase.Incoming && c.id != lastRing) {
            lastRing = c.id; rings++
        }

        // ring only for a call that is being offered
        if (c.phase == SipPhone.Phase.Incoming) ringer.start() else ringer.stop()

        // Audio focus is not taken while an incoming call is only ringing. It is taken for
        // outgoing calls and answered calls.
        if (c.phase != SipPhone.Phase.Incoming) takeAudio()

        // local ringback for an outgoing call that rings without early media
        if (!c.incoming && c.phase == SipPhone.Phase.Ringing && !c.earlyMedia) startRingback() else stopRingback()

        // start the foreground service; if it can't be started, show the call
        // notification instead
        if (!CallService.running && !CallService.start(context)) {
            CallNotifications.show(context, c, forService = false)
        }

        // in the foreground, open the call screen directly when the
        // notification is not allowed to alert
        if (c.phase == SipPhone.Phase.Incoming && inForeground && !CallNotifications.canAlert(context)) {
            context.startActivity(CallActivity.showIntent(context))
        }

        update()
    }

    // --- audio ---

    private fun takeAudio() {
        val am = audio ?: return
        // A non-null focus also marks audio as taken, so focus, mode and routing are set once per
        // call.
        if (focus == null) {
            focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .build()
            am.requestAudioFocus(focus!!)
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            // apply the speaker choice the user already made
            routeAudio(_speaker.value)
        }
    }

    private fun releaseAudio() {
        val am = audio ?: return
        // The speaker choice resets on release, so the next call starts without the speaker.
        _speaker.value = false
        routeAudio(false)
        am.mode = AudioManager.MODE_NORMAL
        focus?.let { am.abandonAudioFocusRequest(it) }
        focus = null
    }

    private fun routeAudio(speaker: Boolean) {
        val am = audio ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (speaker) {
                    // When no built-in speaker is listed, the route is left unchanged.
                    am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        ?.let { am.setCommunicationDevice(it) }
                } else {
                    am.clearCommunicationDevice()
                }
            } else {
                // below API 31 there is no communication-device API
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = speaker
            }
        }.onFailure { Log.w(TAG, "audio route", it) }
    }

    private fun startRingback() {
        // Only one ringback tone plays at a time.
        if (ringback != null) return
        // If the tone cannot be created, ringback stays null, and a later snapshot tries again.
        ringback = runCatching {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
                .apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        }.getOrNull()
    }

    private fun stopRingback() {
        ringback?.let { tg ->
            runCatching {
                tg.stopTone()
                tg.release()
            }
        }
        // Cleared even if stopping or releasing the tone threw.
        ringback = null
    }

    companion object {
        private const val TAG = "VoiceCalls"
        /** End reason of an unanswered call. */
        const val MISSED = "Cuộc gọi nhỡ"
        /** Delay before going offline once nothing needs the phone. */
        private const val OFFLINE_DELAY_MS = 15_000L
        /** How long an incoming-call push keeps the phone online. */
        private const val WAKE_MS = 30_000L
        /**
         * Renaming this key loses the saved choice, and receiving falls back to on.
         */
        private const val KEY_RECEIVING = "receiving"
    }
}
