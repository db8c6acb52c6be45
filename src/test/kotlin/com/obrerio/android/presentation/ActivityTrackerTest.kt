package com.obrerio.android.presentation

import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityTrackerTest {
    @Test
    fun tracksTheFrontActivityAndAppVisibility() {
        val tracker = ActivityTracker()
        val seen = mutableListOf<Boolean>()
        tracker.setOnAppVisible { seen += it }
        UiTesting.app.registerActivityLifecycleCallbacks(tracker)

        val first = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // A rotation restarts the activity, which neither leaves the app nor comes back to it.
        first.recreate()
        val second = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        assertSame(second.get(), tracker.current)
        first.pause().stop()
        second.pause().stop().destroy()
        // The destroyed one is gone; the one still alive is the host again.
        assertSame(first.get(), tracker.current)
        assertEquals(listOf(true, false), seen)
        first.destroy()
        assertNull(tracker.current)
    }
}
