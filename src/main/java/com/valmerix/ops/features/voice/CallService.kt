/*
 * Keeps a foreground service in step with the call flow of voice, which it reads both through
 * value and by collecting it. Each start command renders a notification at once, launches a single
 * collector that re-renders or stops as the call changes, and schedules a check that stops the
 * service if no live call exists after WAIT_MS. render picks a call notification or a connecting
 * one, skips unchanged content, and tries a microphone foreground type before falling back. The
 * running flag is set in onCreate and cleared in onDestroy, where the coroutine scope is also
 * cancelled.
 */
package com.valmerix.ops.features.voice

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.valmerix.ops.features.voice.sip.SipPhone
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * 通话期间的前台服务。
 *
 * 它**不自己判断“要不要响”**，只跟着 [VoiceCalls.call] 的状态走：有进行中的电话就挂出对应的前台通知，
 * 电话结束就把前台和通知收起来。
 *
 * `START_NOT_STICKY`：被系统杀掉后不自动重启。
 */
class CallService : Service() {

    private val voice: VoiceCalls by inject()
    private val scope = MainScope()
    private var watching: Job? = null

    /** 上一次成功挂前台时是否带上了麦克风类型。 */
    private var microphone = false

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    /**
     * render runs on every start, so startForeground is reached before any collection or delay.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 启动时已经结束的那通电话的 id：之后再收到它的状态就不理会。
        val stale = voice.call.value?.takeIf { it.phase == SipPhone.Phase.Ended }?.id
        render()

        // At most one collector exists per service instance; repeated starts reuse it.
        if (watching == null) {
            watching = scope.launch {
                voice.call.collect { call ->
                    // 只处理新的电话：结束了就停，否则更新前台通知。
                    if (call != null && call.id != stale) {
                        if (call.phase == SipPhone.Phase.Ended) stop() else render()
                    }
                }
            }
        }
        // 等 WAIT_MS 后仍然没有进行中的电话，就不该再挂着前台服务。
        scope.launch {
            delay(WAIT_MS)
            val call = voice.call.value
            if (call == null || call.phase == SipPhone.Phase.Ended) stop()
        }
        return START_NOT_STICKY
    }

    /**
     * This holds the last rendered snapshot. List equality compares element by element, so a new
     * list with equal values still counts as unchanged.
     */
    private var rendered: List<Any?>? = null

    /** 上一次前台通知用的 id；id 变了要把旧的那条取消掉。 */
    private var shownId: Int? = null

    private fun render() {
        // 已结束的电话按“没有电话”处理。
        val call = voice.call.value?.takeIf { it.phase != SipPhone.Phase.Ended }

        // pushedCaller is part of the key, so the connecting notification refreshes when it
        // changes even while there is no call.
        val key = listOf(call?.id, call?.phase, call?.name, call?.connectedAt, voice.pushedCaller)
        if (key == rendered) return   // 内容没变就不重复挂前台。
        rendered = key

        val note = if (call != null)
            CallNotifications.build(this, call, forService = true, line = voice.pushedLine)
        else
            CallNotifications.connecting(this, voice.pushedCaller, voice.pushedLine)

        // 只有非来电状态、且已有录音权限时，才带麦克风类型。
        val withMicrophone = call != null && call.phase != SipPhone.Phase.Incoming &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        // A live call gets its own id from idOf. With no call, the fixed ID is used.
        val id = call?.let(CallNotifications::idOf) ?: CallNotifications.ID
        try {
            ServiceCompat.startForeground(this, id, note, types(withMicrophone))
            microphone = withMicrophone
        } catch (e: Exception) {
            // 带麦克风被拒时，退回不带麦克风的类型再试一次。
            Log.w(TAG, "foreground with microphone refused: ${e.message}")
            // If this retry also throws, runCatching swallows the error and microphone keeps its
            // previous value.
            runCatching { ServiceCompat.startForeground(this, id, note, types(false)) }
        }

        // id 变了，上一条通知得自己取消。
        shownId?.takeIf { it != id }?.let(NotificationManagerCompat.from(this)::cancel)
        shownId = id
    }

    /**
     * Below API 29 the result is 0. On API 29 a microphone request still yields only PHONE_CALL.
     * From API 30 a microphone request yields MICROPHONE or PHONE_CALL.
     */
    private fun types(withMicrophone: Boolean): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        // 麦克风类型从 API 30 起才有。
        if (withMicrophone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
    }

    /**
     * Removes the foreground notification first, then cancels call notifications, and only then
     * ends the service.
     */
    private fun stop() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        CallNotifications.cancel(this)
        stopSelf()
    }

    override fun onDestroy() { running = false; scope.cancel(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "CallService"

        /** 多久不见进行中的电话就算它没起来。 */
        private const val WAIT_MS = 30_000L

        /** 服务当前是否在运行。 */
        @Volatile var running = false
            private set

        /** 启动前台服务；失败时记日志并返回 false。 */
        fun start(context: Context): Boolean =
            runCatching { ContextCompat.startForegroundService(context, Intent(context, CallService::class.java)) }
                .onFailure { Log.w("CallService", "cannot start: ${it.message}") }
                .isSuccess
    }
}
