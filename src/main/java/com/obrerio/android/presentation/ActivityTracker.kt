package com.obrerio.android.presentation

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tracks the app's activities: the one in front, which dialogs, permission prompts and activity
 * starts use as host, and whether the app is visible at all.
 */
class ActivityTracker : Application.ActivityLifecycleCallbacks {

    /** Live activities, the most recently created or resumed last. */
    private val activities = mutableListOf<Activity>()
    private var started = 0
    /** Set while an activity restarts for a configuration change, which neither leaves nor returns. */
    private var changing = false
    private var onAppVisible: ((Boolean) -> Unit)? = null

    /** The activity in front, or null when none is alive (callers then use the app context). */
    val current: Activity?
        get() = activities.lastOrNull { !it.isFinishing }

    /** Whether at least one activity of the app is started. */
    val isAppVisible: Boolean get() = started > 0

    /** [listener] gets true when the app comes to the foreground and false when it leaves it. */
    fun setOnAppVisible(listener: (Boolean) -> Unit) {
        onAppVisible = listener
    }

    private fun toFront(activity: Activity) {
        activities.remove(activity)
        activities.add(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = toFront(activity)

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0 && !changing) onAppVisible?.invoke(true)
        changing = false
    }

    override fun onActivityResumed(activity: Activity) = toFront(activity)

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // A configuration change restarts the activity at once, so it does not count as leaving.
        changing = activity.isChangingConfigurations
        if (--started == 0 && !changing) onAppVisible?.invoke(false)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }
}
