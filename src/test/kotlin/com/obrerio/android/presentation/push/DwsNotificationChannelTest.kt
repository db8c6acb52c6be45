/*
 * Checks that ensure creates the "dws_default" channel with high importance, and that a second
 * call with another name keeps the first name.
 */
package com.obrerio.android.presentation.push

import android.app.NotificationManager
import com.obrerio.android.presentation.UiTesting.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DwsNotificationChannelTest {
    @Test
    fun defaultChannelIsCreatedOnce() {
        DwsNotificationChannel.ensure(app, "Notifications")
        // A second call keeps the channel as the user may have tuned it.
        DwsNotificationChannel.ensure(app, "Thông báo")
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("dws_default")
        assertEquals("Notifications", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }
}
