/*
 * Plays the incoming-call alert that the current ringer mode allows. All state changes run inside
 * messages posted to the main looper, so ringing, ringtone and vibrator are only touched on that
 * thread. The ringing flag makes repeated start or stop calls no-ops. The default ringtone loops
 * natively from API 28 and through a one-second re-post loop below it. Vibration repeats PATTERN
 * until cancelled.
 */
package com.valmerix.ops.features.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

/**
 * 播的是**哪种提醒**，完全听 [AudioManager.getRingerMode]：
 * * 正常模式 → 响铃并振动
 * * 振动模式 → 只振动
 * * 静音模式 → 都不做
 */
class Ringer(private val context: Context) {

    private val main = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    /**
     * This flag only changes inside posted messages, so start and stop cannot overlap.
     */
    private var ringing = false

    /**
     * 在主线程上开始响铃/振动。
     *
     * 返回值只表示消息是否成功投递到主线程，不表示真的响了。
     */
    fun start(): Boolean {
        return main.post {
            if (ringing) return@post
            ringing = true

            // If AudioManager is unavailable, normal mode is assumed and the code both rings and
            // vibrates.
            val mode = context.getSystemService(AudioManager::class.java)?.ringerMode
                ?: AudioManager.RINGER_MODE_NORMAL

            // In vibrate mode only the second check passes, so the device vibrates without sound.
            if (mode == AudioManager.RINGER_MODE_NORMAL) ring()
            if (mode != AudioManager.RINGER_MODE_SILENT) vibrate()
            // 静音模式：既不响也不振。
        }
    }

    fun stop(): Boolean {
        return main.post {
            if (!ringing) return@post
            ringing = false
            // This removes any pending keepPlaying re-post queued under the LOOP token.
            main.removeCallbacksAndMessages(LOOP)
            runCatching { ringtone?.stop() }
            ringtone = null
            runCatching { vibrator?.cancel() }
            vibrator = null
        }
    }

    /**
     * The same attributes are used for both the ringtone and the vibration.
     */
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    private fun ring() {
        // If no default ringtone is set, the system default URI is used.
        val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
            ?: Settings.System.DEFAULT_RINGTONE_URI
        // If getRingtone returns null or throws, ringtone stays null and the fallback loop runs
        // without playing anything until stop.
        ringtone = runCatching {
            // 从 Android 9（API 28）起 Ringtone 自己能循环。
            RingtoneManager.getRingtone(context, uri)?.apply {
                audioAttributes = attributes
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                play()
            }
        }.onFailure { Log.w(TAG, "ringtone", it) }.getOrNull()
        // **Android 9 以下不能循环**，只能手动补。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) keepPlaying()
    }

    /** Android 9 以下：每秒检查一次，没在播就再播，直到停止响铃。 */
    private fun keepPlaying() {
        // The re-post is queued under the LOOP token so stop can remove it. Each run schedules the
        // next one 1000 ms later, as long as ringing is still true.
        main.postAtTime(Runnable {
            if (!ringing) return@Runnable
            ringtone?.let { if (!it.isPlaying) it.play() }
            keepPlaying()
        }, LOOP, SystemClock.uptimeMillis() + 1000)
    }

    private fun vibrate() {
        val hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
        // Without a usable vibrator it returns early and leaves the field null.
        val vibrator = hardware?.takeIf { it.hasVibrator() } ?: return
        this.vibrator = vibrator
        runCatching {
            // A repeat index of 0 restarts the waveform from its start: a 0 ms delay, 1000 ms on,
            // 1000 ms off, until cancel.
            vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, 0), attributes)
        }.onFailure { Log.w(TAG, "vibrate", it) }
    }

    private companion object {
        const val TAG = "Ringer"

        /**
         * This plain object is matched by identity, which lets removeCallbacksAndMessages target
         * only the loop messages.
         */
        val LOOP = Any()

        /** 立即振 1 秒、停 1 秒，循环。 */
        val PATTERN = longArrayOf(0, 1000, 1000)
    }
}
