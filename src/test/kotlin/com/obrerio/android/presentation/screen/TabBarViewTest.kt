/*
 * Checks the tab bar's icon and tint rules through one bar with two tabs. An icon path with a
 * leading slash is read from under the bundle root, and a tab whose icon file is missing hides its
 * image. The selected tab's label takes selectedColor, and a tap reports that tab's key through
 * the callback.
 */
package com.obrerio.android.presentation.screen

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obrerio.android.domain.distribution.TabBarConfig
import com.obrerio.android.domain.distribution.TabItem
import com.obrerio.android.presentation.UiTesting.app
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabBarViewTest {
    @Test
    fun iconsWithALeadingSlashShowAndTheSelectedTabIsTinted() {
        // Only img/home.png is written under this root, so the "mine" tab's /img/none.png stays
        // missing and exercises the hidden-icon case.
        val root = File(app.filesDir, "bundle").apply { File(this, "img").mkdirs() }
        File(root, "img/home.png").outputStream().use {
            // A tiny 4 by 4 PNG is enough, as the test checks only visibility, not pixels.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val picked = mutableListOf<String>()
        val config = TabBarConfig(
            listOf(TabItem("home", "Home", "/img/home.png"), TabItem("mine", "Me", "/img/none.png")),
            color = "#888888", selectedColor = "#FF0000",
        )
        // The callback appends each key the bar reports on a tap.
        val bar = TabBarView(app, config, root.path) { picked += it }
        bar.render("home")

        // Tabs are read as children in config order, each a LinearLayout with the icon at index 0
        // and the label at index 1.
        val home = bar.getChildAt(0) as LinearLayout
        val mine = bar.getChildAt(1) as LinearLayout
        assertEquals(View.VISIBLE, home.getChildAt(0).visibility)
        assertEquals(View.GONE, (mine.getChildAt(0) as ImageView).visibility)
        // "#FF0000" as an opaque ARGB int is 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), (home.getChildAt(1) as TextView).currentTextColor)
        mine.performClick()
        assertEquals(listOf("mine"), picked)
    }
}
