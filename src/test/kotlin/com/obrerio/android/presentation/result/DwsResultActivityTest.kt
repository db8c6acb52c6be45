/*
 * Tests DwsResultActivity.run, which starts a hop activity from the host and suspends until the
 * hop answers. In one test the hop finishes and is destroyed with no result, and the call returns
 * null. In the other, with activity checking on, no activity matches the request, so the call
 * fails with ActivityNotFoundException and the hop finishes.
 */
package com.obrerio.android.presentation.result

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import com.obrerio.android.presentation.UiTesting.app
import com.obrerio.android.presentation.UiTesting.idle
import com.obrerio.android.presentation.UiTesting.onMain
import com.obrerio.android.presentation.UiTesting.trackedHost
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DwsResultActivityTest {
    private val host = trackedHost().second

    private fun hop() = Robolectric.buildActivity(DwsResultActivity::class.java, shadowOf(app).nextStartedActivity).setup()

    @Test
    fun hopGoneWithoutAResultGivesNull() {
        val result = onMain { DwsResultActivity.run(host, ActivityResultContracts.StartActivityForResult(), Intent("x.PICK")) }
        val hop = hop()
        hop.get().finish()
        // The result is read only after the hop has been paused, stopped and destroyed and the
        // looper has run.
        hop.pause().stop().destroy()
        idle()
        assertNull(result.getCompleted())
        // A hop that nobody asked for ends at once.
        assertTrue(Robolectric.buildActivity(DwsResultActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun noAppForTheRequestFailsTheCall() {
        // With activity checking on, the shadow refuses intents that no activity resolves, so
        // "x.NOBODY" fails when the hop starts it.
        shadowOf(app).checkActivities(true)
        val result = onMain { runCatching { DwsResultActivity.run(host, ActivityResultContracts.StartActivityForResult(), Intent("x.NOBODY")) } }
        val hop = hop()
        idle()
        assertTrue(hop.get().isFinishing)
        // runCatching in the block keeps the exception as the Deferred's value, so getCompleted
        // returns it instead of rethrowing.
        assertTrue(result.getCompleted().exceptionOrNull() is ActivityNotFoundException)
    }
}
