/*
 * Shows a launch screen by registering a Session in a shared map under a fresh id and starting
 * DwsLaunchActivity with only that id and the launch info as extras. The activity looks the
 * session up by id, and the returned handle removes it, marks it hidden and closes whichever
 * activity is attached.
 */
package com.obrerio.android.presentation.launch

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.obrerio.android.application.port.LaunchScreenPort
import com.obrerio.android.domain.runtime.LaunchInfo
import com.obrerio.android.presentation.ActivityTracker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class AndroidLaunchScreen(
    private val appContext: Context,
    private val tracker: ActivityTracker,
) : LaunchScreenPort {
    override fun show(info: LaunchInfo, onCancel: () -> Unit): LaunchScreenPort.Handle {
        val id = ids.getAndIncrement()
        val session = Session(onCancel)
        sessions[id] = session
        // The tracked current activity is used when there is one. Starting from the application
        // context instead needs FLAG_ACTIVITY_NEW_TASK, which is added below.
        val launchContext = tracker.current ?: appContext
        val intent =
            DwsLaunchActivity.intent(launchContext, id, info)
                .apply {
                    if (launchContext !is Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
        launchContext.startActivity(intent)
        return LaunchScreenPort.Handle {
            sessions.remove(id)
            // Setting hidden makes an activity that is created after the handle runs finish at
            // once in onCreate.
            session.hidden = true
            session.screen?.closeQuietly()
        }
    }

    internal class Session(val onCancel: () -> Unit) {
        @Volatile
        var hidden = false

        var screen: DwsLaunchActivity? = null
    }

    internal companion object {
        private val ids = AtomicInteger(1)
        val sessions = ConcurrentHashMap<Int, Session>()
    }
}
