package com.obrerio.android.presentation

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.obrerio.android.presentation.result.DwsResultActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test plumbing: a tracked host activity, coroutines on the main looper and the result hop. */
internal object UiTesting {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A tracker registered like DwsAndroid registers it, with [host] started and resumed. */
    fun trackedHost(): Pair<ActivityTracker, ComponentActivity> {
        val tracker = ActivityTracker()
        app.registerActivityLifecycleCallbacks(tracker)
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        return tracker to host
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts [block] on the main dispatcher and runs the looper until it waits. */
    fun <T> onMain(block: suspend CoroutineScope.() -> T): Deferred<T> =
        CoroutineScope(Dispatchers.Main).async(block = block).also { idle() }

    /** Runs the looper until [job] is done, for work that hops to Dispatchers.IO and back. */
    fun <T> await(job: Deferred<T>): T {
        repeat(200) {
            idle()
            if (job.isCompleted) return job.getCompleted()
            Thread.sleep(10)
        }
        error("still running")
    }

    /** Creates the [DwsResultActivity] that the last `DwsResultActivity.run` started. */
    fun resultHop(): DwsResultActivity {
        val intent: Intent = shadowOf(app).nextStartedActivity
        check(intent.component?.className == DwsResultActivity::class.java.name) { "no result hop: $intent" }
        return Robolectric.buildActivity(DwsResultActivity::class.java, intent).setup().get()
    }

    /** The first view under [root] showing exactly [text]. */
    fun findText(root: View, text: String): TextView? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    fun contentOf(activity: Activity): View = activity.findViewById<View>(android.R.id.content)!!
}
