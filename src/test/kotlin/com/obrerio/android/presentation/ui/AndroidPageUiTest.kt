/*
 * Drives each dialog, toast, preview and download notification of AndroidPageUi on a host activity
 * that Robolectric tracks. Each suspending call is started with onMain, answered by tapping a
 * label in the latest dialog, and its result is then read with getCompleted. The same ui instance
 * is reused across the calls within a test, so every step acts on whatever dialog the previous
 * call opened. The last test builds a ui with an empty tracker to show what happens when there is
 * no activity.
 */
package com.obrerio.android.presentation.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.obrerio.android.presentation.RunningPage
import com.obrerio.android.presentation.ActivityTracker
import com.obrerio.android.presentation.UiTesting.app
import com.obrerio.android.presentation.UiTesting.contentOf
import com.obrerio.android.presentation.UiTesting.findText
import com.obrerio.android.presentation.UiTesting.idle
import com.obrerio.android.presentation.UiTesting.onMain
import com.obrerio.android.presentation.UiTesting.trackedHost
import java.io.File
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AndroidPageUiTest {
    /**
     * The pair's first part is what AndroidPageUi finds its activity through, as the last test
     * passes a bare ActivityTracker in its place. The second part is the host whose content view
     * the toast test watches.
     */
    private val hosted = trackedHost()
    /**
     * The language is fixed to "en", and the tests look labels such as OK, Cancel and Share up by
     * their English text.
     */
    private val ui = AndroidPageUi(hosted.first) { "en" }

    /**
     * This is always the most recently shown dialog, so a helper call refers to the dialog the
     * preceding ui call opened.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * The !! fails the test when the label is absent. idle then runs the queued main-looper work,
     * so the suspended call has completed before getCompleted is read.
     */
    private fun tap(text: String) {
        findText(dialog().window!!.decorView, text)!!.performClick()
        idle()
    }

    @Test
    fun toastShowsOverThePage() {
        // The capsule fades out and goes again, so the test records what was added.
        val shown = mutableListOf<String>()
        (contentOf(hosted.second) as android.view.ViewGroup).setOnHierarchyChangeListener(object : android.view.ViewGroup.OnHierarchyChangeListener {
            // The listener records the text as soon as the child is added. The list can therefore
            // be checked after the capsule has faded and been removed. The cast fails if anything
            // but a TextView is added.
            override fun onChildViewAdded(parent: android.view.View, child: android.view.View) { shown += (child as android.widget.TextView).text.toString() }
            override fun onChildViewRemoved(parent: android.view.View, child: android.view.View) {}
        })
        // The listener has already run by the time this returns, so the next line needs no wait.
        onMain { ui.toast("Saved", 1500) }
        // Exactly one child was added, carrying the toast's text.
        assertEquals(listOf("Saved"), shown)
    }

    @Test
    fun modalAnswersConfirmAndCancel() {
        // With both button texts null the default labels are used, so OK confirms and yields true.
        val confirmed = onMain { ui.modal("Delete?", "For good", null, null, showCancel = true) }
        assertNotNull(findText(dialog().window!!.decorView, "For good"))
        tap("OK")
        // getCompleted throws if the call is still pending, which would mean the tap did not
        // answer it.
        assertTrue(confirmed.getCompleted())

        // The given "Yes" and "No" replace the defaults, and tapping the cancel label yields
        // false.
        val cancelled = onMain { ui.modal("Delete?", null, "Yes", "No", showCancel = true) }
        tap("No")
        assertFalse(cancelled.getCompleted())

        // The back key cancels as well; without showCancel there is no cancel button.
        val backed = onMain { ui.modal("Note", null, null, null, showCancel = false) }
        // With showCancel false no "Cancel" label is found in the dialog.
        assertNull(findText(dialog().window!!.decorView, "Cancel"))
        // cancel() stands in for the back key, and the pending call resolves to false.
        dialog().cancel()
        idle()
        assertFalse(backed.getCompleted())
    }

    @Test
    fun actionSheetAndPickerReturnTheIndexOrNull() {
        // The result is the tapped item's index: "B" is 1.
        val picked = onMain { ui.actionSheet(listOf("A", "B"), null) }
        tap("B")
        assertEquals(1, picked.getCompleted())

        // Tapping the sheet's Cancel row yields null rather than an index.
        val dismissed = onMain { ui.actionSheet(listOf("A", "B"), "Title") }
        tap("Cancel")
        assertNull(dismissed.getCompleted())

        // The picker marks the selected row.
        val again = onMain { ui.picker(listOf("A", "B"), null, 0) }
        // With the selected index 0, row "A" is labelled "A", two spaces and a check mark. Tapping
        // it returns 0.
        tap("A  ✓")
        assertEquals(0, again.getCompleted())
    }

    @Test
    fun promptReturnsTheTypedText() {
        // The fourth argument pre-fills the input, as the next assertion shows.
        val typed = onMain { ui.prompt("Name", null, "your name", "Al", "text", null, null) }
        val input = findEdit(dialog().window!!.decorView)!!
        assertEquals("Al", input.text.toString())
        // OK returns the field's current text, not the pre-filled value.
        input.setText("Alice")
        tap("OK")
        assertEquals("Alice", typed.getCompleted())
    }

    @Test
    fun datePickerReturnsThePickedDay() {
        // 2024-02-29 is a leap day. Confirming without a change returns that day at 00:00.
        val day = onMain { ui.datePicker("date", "2024-02-29", null, null, null) }
        val picker = dialog() as DatePickerDialog
        // The positive button is clicked directly, with no day picked by hand.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(LocalDateTime.of(2024, 2, 29, 0, 0), day.getCompleted())
    }

    @Test
    fun backgroundDownloadPostsProgressThenTheFile() {
        // The !! holds here because the host activity is tracked. Without an activity the call
        // returns null, as dialogsNeedAnActivity shows.
        val card = ui.backgroundDownload("report.pdf")!!
        card.progress(40)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        // single() also checks that progress updates one notification rather than posting several.
        val running = shadowOf(notifications.allNotifications.single())
        assertEquals("report.pdf", running.contentTitle)
        assertEquals(40, running.progress)

        val file = File(app.filesDir, "report.pdf").apply { writeText("%PDF") }
        // finish returns true while the card is live, and with notify the notification gains a
        // content intent.
        assertTrue(card.finish(file, notify = true))
        assertNotNull(notifications.allNotifications.single().contentIntent)
        // A finished card is no longer live.
        assertFalse(card.finish(file, notify = true))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun previewSwipesBetweenImagesAndSharesTheShownOne() {
        RunningPage.forgetProviderRoots()
        // The two images are 4 and 8 pixels wide, so a bitmap's width tells which one is shown.
        val images = listOf(4, 8).map { side ->
            File(app.cacheDir, "p$side.png").apply {
                outputStream().use { Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.path
        }
        // Starting at index 1 shows the second image, so the counter reads "2 / 2" and the width
        // is 8.
        onMain { ui.previewImages(images, 1) }
        val preview = dialog() as ImagePreviewDialog
        val root = preview.window!!.decorView
        assertNotNull(findText(root, "2 / 2"))
        // Waits until the view holds a decoded bitmap, then returns that bitmap's width.
        val shown = { RunningPage.until { (findImage(root).drawable as? BitmapDrawable)?.bitmap != null }; (findImage(root).drawable as BitmapDrawable).bitmap.width }
        assertEquals(8, shown())
        // A swipe of -1 moves back one image, from index 1 to index 0, so the counter reads "1 /
        // 2" and the width is 4.
        findImage(root).onSwipe!!(-1)
        assertNotNull(findText(root, "1 / 2"))
        assertEquals(4, shown())

        allViews(root).first { it.contentDescription == "Share" }.performClick()
        val chooser = shadowOf(app).nextStartedActivity
        // The started activity is a chooser, and the send intent sits in its EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        // The shared URI names the image "image-1.png", not by its cache file name.
        assertEquals("image-1.png", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
    }

    /**
     * Lists the views depth-first, each parent before its children.
     */
    private fun allViews(root: View): List<View> =
        listOf(root) + ((root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    /**
     * single() fails when the preview holds no ZoomImageView or more than one.
     */
    private fun findImage(root: View) = allViews(root).filterIsInstance<ZoomImageView>().single()

    @Test
    fun dialogsNeedAnActivity() {
        // A new tracker that has tracked no activity.
        val lonely = AndroidPageUi(ActivityTracker()) { "en" }
        // runCatching runs inside the coroutine, so the exception becomes the completed value
        // instead of failing the Deferred.
        val failed = onMain { runCatching { lonely.modal("t", null, null, null, true) } }
        assertTrue(failed.getCompleted().exceptionOrNull() is IllegalStateException)
        // Without an activity a download card is refused with null rather than an exception.
        assertNull(lonely.backgroundDownload("x"))
    }

    /**
     * Returns the first EditText in depth-first order, or null when there is none.
     */
    private fun findEdit(root: android.view.View): EditText? {
        if (root is EditText) return root
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) findEdit(root.getChildAt(i))?.let { return it }
        return null
    }
}
