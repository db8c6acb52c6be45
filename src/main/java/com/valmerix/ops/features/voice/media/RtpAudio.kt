/*
 * Runs a two-way G.711 audio stream over one UDP socket. One thread reads the microphone and sends
 * RTP, and another receives RTP and plays it. start sets the destination and payload types and
 * launches both threads once; stop clears running, closes the socket and joins them. The threads
 * share the socket, the running flag and the volatile target, which the receiver may replace once
 * it learns the peer's real source port. dtmf passes digits to the sender through a lock-free
 * queue.
 */
package com.valmerix.ops.features.voice.media

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import com.valmerix.ops.features.voice.sip.Sdp
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The call's media path: microphone → G.711 → RTP → the switch, and the
 * switch → RTP → G.711 → speaker, over one UDP socket on one port.
 *
 * Without a microphone, and while sending DTMF events, the send loop paces
 * itself on `System.nanoTime()` at one packet per 20 ms.
 */
class RtpAudio @Throws(SocketException::class) constructor() {

    /**
     * Port 0 lets the OS pick a free port; the 200 ms timeout makes receive return often enough
     * for the receive loop to notice that running is false.
     */
    private val socket = DatagramSocket(0).apply { soTimeout = 200 }
    private val digits = ConcurrentLinkedQueue<Char>()

    @Volatile
    var muted = false

    /**
     * Wall-clock milliseconds of the last datagram that passed the RTP version check, counting
     * non-audio payload types too; it stays 0 until one arrives.
     */
    @Volatile
    var lastHeardAt = 0L
        private set

    @Volatile
    private var running = false
    private var sender: Thread? = null
    private var receiver: Thread? = null

    @Volatile
    private var target: InetSocketAddress? = null

    private var payload = 0
    private var dtmfPayload: Int? = null

    val port: Int get() = socket.localPort

    /**
     * Calling again while running only updates the destination and payload types; threads are
     * created only on the first call.
     */
    fun start(remote: InetSocketAddress, codec: Int, dtmf: Int?) {
        target = remote
        payload = codec
        dtmfPayload = dtmf
        if (running) return
        running = true
        receiver = Thread(::receiveLoop, "rtp-in").apply { priority = Thread.MAX_PRIORITY; start() }
        sender = Thread(::sendLoop, "rtp-out").apply { priority = Thread.MAX_PRIORITY; start() }
    }

    fun dtmf(digit: Char) {
        // Digits are dropped when there is no DTMF payload type or the character is not in DIGITS.
        // The digit's index becomes the event code, so '*' is 10 and '#' is 11.
        if (dtmfPayload != null && digit in DIGITS) digits.add(digit)
    }

    fun stop() {
        // running is cleared first, so the exception that closing raises in the blocked receive is
        // not logged as a failure; each join waits at most 500 ms.
        running = false
        runCatching { socket.close() }
        sender?.join(500)
        receiver?.join(500)
    }

    // --- mic → switch ----------------------------------------------------

    private fun sendLoop() {
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = try {
            // The buffer is at least 3200 bytes, 200 ms of 16-bit mono audio. A constructor
            // failure or an uninitialized recorder both give null, and the loop then sends
            // silence.
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, FRAME * 20),
            )
        } catch (error: Throwable) {
            null
        }?.let { if (it.state == AudioRecord.STATE_INITIALIZED) it else { it.release(); null } }
        if (record == null) Log.w(TAG, "microphone unavailable: sending silence")

        // Platform echo canceller, noise suppressor and gain control where the
        // device has them. Each effect is best-effort.
        val effects = record?.let {
            listOfNotNull(
                if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(it.audioSessionId) else null,
                if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(it.audioSessionId) else null,
                if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(it.audioSessionId) else null,
            )
        }.orEmpty()
        for (effect in effects) runCatching { effect.setEnabled(true) }

        try {
            val pcm = ShortArray(FRAME)
            val packet = ByteArray(12 + FRAME)
            val random = SecureRandom()
            // Random SSRC, sequence number and timestamp start points.
            var ssrc = random.nextInt()
            // Only the low 16 bits of sequence and the low 32 bits of timestamp reach the header,
            // so both wrap around.
            var sequence = random.nextInt(0xFFFF)
            var timestamp = random.nextInt().toLong() and 0xFFFFFFFFL
            var deadline = System.nanoTime()
            record?.startRecording()

            while (running) {
                // DTMF pre-empts voice: during a keypad tap the same stream
                // carries RFC 2833 tone events instead of audio. All event
                // packets share one timestamp, which then moves past the event.
                val digit = digits.poll()
                if (digit != null) {
                    val code = DIGITS.indexOf(digit)
                    // Seven packets go out for each digit. Their durations run 160, 320, 480, 640,
                    // 800, 800 and 800 samples, and frames 4 to 6 set the end bit, so the final
                    // report is sent three times. The microphone is still read every frame.
                    for (frame in 0 until 7) {
                        val end = frame >= 4
                        val duration = FRAME * (frame + 1).coerceAtMost(5)
                        val out = ByteArray(16)
                        val pt = dtmfPayload ?: break
                        header(out, pt, sequence++, timestamp, ssrc, marker = frame == 0)
                        out[12] = code.toByte()
                        out[13] = ((if (end) 0x80 else 0) or 10).toByte() // 10 ≈ −10 dBm0
                        out[14] = (duration shr 8).toByte()
                        out[15] = duration.toByte()
                        send(out, out.size)
                        record?.read(pcm, 0, FRAME)
                        deadline = sleepTo(deadline)
                    }
                    // Matches the 800-sample final duration, so the next voice timestamp follows
                    // the tone.
                    timestamp += 5 * FRAME
                    continue
                }

                val read = record?.read(pcm, 0, FRAME) ?: 0
                // A short or failed read is padded with zeros, so every packet carries exactly
                // FRAME samples.
                if (read < FRAME) java.util.Arrays.fill(pcm, read.coerceAtLeast(0), FRAME, 0)
                header(packet, payload, sequence++, timestamp, ssrc, marker = false)
                // With a microphone, the blocking read paces the loop even while muted; without
                // one, sleepTo paces it.
                if (muted || record == null) {
                    java.util.Arrays.fill(packet, 12, packet.size, G711.silence(payload == Sdp.PCMA))
                    if (record == null) deadline = sleepTo(deadline)
                } else {
                    val coded = ByteArray(FRAME)
                    G711.encode(pcm, FRAME, coded, payload == Sdp.PCMA)
                    System.arraycopy(coded, 0, packet, 12, FRAME)
                }
                timestamp += FRAME
                send(packet, packet.size)
            }
        } catch (error: Exception) {
            if (running) Log.w(TAG, "send loop stopped", error)
        } finally {
            for (effect in effects) runCatching { effect.release() }
            runCatching { record?.stop() }
            record?.release()
        }
    }

    /** Sleeps until 20 ms past `deadline`; returns the new deadline. */
    private fun sleepTo(deadline: Long): Long {
        val target = deadline + 20_000_000L
        // Sleeps in whole milliseconds and skips the sleep if the target has already passed.
        // Returning target rather than the current time keeps the average at one packet per 20 ms
        // after a late wake.
        val waitMs = (target - System.nanoTime()) / 1_000_000
        if (waitMs > 0) Thread.sleep(waitMs)
        return target
    }

    private fun header(p: ByteArray, pt: Int, seq: Int, ts: Long, ssrc: Int, marker: Boolean) {
        p[0] = 0x80.toByte()
        // The first byte 0x80 means version 2 with no padding, extension or CSRCs; the marker bit
        // shares this second byte with the 7-bit payload type.
        p[1] = ((pt and 0x7F) or if (marker) 0x80 else 0).toByte()
        p[2] = (seq shr 8).toByte(); p[3] = seq.toByte()
        p[4] = (ts shr 24).toByte(); p[5] = (ts shr 16).toByte(); p[6] = (ts shr 8).toByte(); p[7] = ts.toByte()
        p[8] = (ssrc shr 24).toByte(); p[9] = (ssrc shr 16).toByte(); p[10] = (ssrc shr 8).toByte(); p[11] = ssrc.toByte()
    }

    private fun send(data: ByteArray, length: Int) {
        val to = target ?: return
        // Nothing is sent until start sets a target, and a failed send is ignored so the loop
        // keeps running.
        runCatching { socket.send(DatagramPacket(data, length, to)) }
    }

    // --- switch → speaker ------------------------------------------------

    private fun receiveLoop() {
        val minBuf = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(minBuf, FRAME * 12)).setTransferMode(AudioTrack.MODE_STREAM).build()

        try {
            val packet = ByteArray(2048)
            val pcm = ShortArray(1024)
            track.play()
            var last = -1
            // The send target is latched once, on the first valid datagram from the SDP's host.
            var latched = false
            while (running) {
                val dp = DatagramPacket(packet, packet.size)
                try {
                    socket.receive(dp)
                } catch (timeout: SocketTimeoutException) {
                    continue
                }
                if (dp.length < 12 || (packet[0].toInt() and 0xC0) != 0x80) continue
                lastHeardAt = System.currentTimeMillis()
                // Send to the port the first valid datagram from the SDP's host came
                // from, even if that differs from the port the SDP announced.
                val source = dp.socketAddress as? InetSocketAddress
                // Latching happens at most once, and only for a datagram from the same IP address
                // as the current target.
                if (source != null && !latched && source.address == target?.address) {
                    if (source != target) {
                        Log.i(TAG, "RTP latched to $source (SDP said ${target})")
                        target = source
                    }
                    latched = true
                }
                val pt = packet[1].toInt() and 0x7F
                if (pt != Sdp.PCMU && pt != Sdp.PCMA) continue
                // Duplicate and late packets (by sequence number) are dropped.
                val seq = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
                if (last >= 0) {
                    // Uses the 16-bit modular distance. After last = 65534, sequence 5 gives gap 7
                    // and is played. A repeat gives 0 and an older packet gives more than 0x8000,
                    // and both are dropped.
                    val gap = (seq - last) and 0xFFFF
                    if (gap == 0 || gap > 0x8000) continue
                }
                last = seq

                // The payload starts after the 12-byte header plus 4 bytes per CSRC. When the
                // extension bit is set, the 4-byte extension header and its length in 32-bit words
                // are skipped too.
                var offset = 12 + (packet[0].toInt() and 0x0F) * 4
                if ((packet[0].toInt() and 0x10) != 0 && dp.length >= offset + 4) {
                    offset += 4 + (((packet[offset + 2].toInt() and 0xFF) shl 8) or (packet[offset + 3].toInt() and 0xFF)) * 4
                }
                // When the padding bit is set, the last byte gives the count of trailing bytes to
                // exclude; a payload over 1024 bytes is cut to fit pcm.
                val end = if ((packet[0].toInt() and 0x20) != 0) dp.length - (packet[dp.length - 1].toInt() and 0xFF) else dp.length
                val samples = (end - offset).coerceAtMost(pcm.size)
                if (samples > 0) {
                    G711.decode(packet, offset, samples, pcm, pt == Sdp.PCMA)
                    track.write(pcm, 0, samples)
                }
            }
        } catch (error: Exception) {
            if (running) Log.w(TAG, "receive loop stopped", error)
        } finally {
            runCatching { track.stop() }
            track.release()
        }
    }

    private companion object {
        const val TAG = "RtpAudio"
        const val RATE = 8_000
        /**
         * Each G.711 byte is one sample, so a frame is also 160 payload bytes.
         */
        const val FRAME = 160  // 20 ms at 8 kHz
        const val DIGITS = "0123456789*#"
    }
}
