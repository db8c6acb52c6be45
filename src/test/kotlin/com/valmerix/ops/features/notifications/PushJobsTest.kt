/*
 * Drives push handling through the running app. The messaging service is built with Robolectric
 * and fed data messages the way FCM delivers them, and the notification each one posts is read
 * from the shadow NotificationManager. The tests then launch the notification's content or action
 * intent and follow where it lands. They check the mini-app page and params, the inbox entries the
 * server marks opened, and the push tokens the server registers per user. The last test registers
 * FcmStandIn through a component discovery service entry so that FirebaseApp finds it. Signing out
 * can then delete the token, and the next sign-in registers a fresh one.
 */
package com.valmerix.ops.features.notifications

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.os.bundleOf
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import com.google.firebase.installations.FirebaseInstallationsApi
import com.google.firebase.installations.InstallationTokenResult
import com.google.firebase.installations.internal.FidListener
import com.google.firebase.installations.internal.FidListenerHandle
import com.google.firebase.messaging.RemoteMessage
import com.obrerio.android.DwsAndroid
import com.obrerio.android.presentation.screen.DwsMiniAppActivity
import com.valmerix.ops.App
import com.valmerix.ops.MainActivity
import com.valmerix.ops.RunningApp
import com.valmerix.ops.StandIns
import com.valmerix.ops.features.Bridge
import com.valmerix.ops.features.notifications.data.DwsMessagingService
import com.valmerix.ops.features.notifications.presentation.InboxScreen
import com.valmerix.ops.features.notifications.presentation.PushTapActivity
import com.valmerix.ops.features.voice.CallService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** Push jobs as FCM would start them: the messaging service, the notification tap, the inbox. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class PushJobsTest {
    companion object {
        /**
         * One set of servers serves the class; standIns.dws and standIns.office are read for the
         * inbox, the devices and the OTPs.
         */
        @ClassRule @JvmField val standIns = StandIns()
    }

    @get:Rule val run = RunningApp()

    /**
     * This is lazy, so the service is created only once the test's App exists, and only once per
     * test instance.
     */
    private val service by lazy { Robolectric.buildService(DwsMessagingService::class.java).create().get() }
    private val notifications get() = shadowOf(run.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * True once the top activity is the mini-app screen for appId and its page has a URL.
     */
    private fun onScreen(appId: String) = (run.top as? DwsMiniAppActivity)?.appId == appId && run.pageUrl() != null
    /**
     * Reads user 101's inbox from the server and reports whether the entry with this id is marked
     * opened. first throws if the id isn't there.
     */
    private fun opened(id: String) = standIns.dws.inbox("101").first { it["id"] == id }["opened"] == true

    /**
     * Launches the app, waits for the login mini-app, signs in as the first test user and waits
     * until home opens.
     */
    private fun signedIn() {
        run.launch()
        run.until { onScreen("dws.office.login") }
        Bridge.call("dowaoffice.signIn", mapOf("phone" to "0901234567", "password" to "office123"), "dws.office.login")
        run.until { onScreen("dws.office.home") }
    }

    /** FCM's part: a data push with [data] arrives; returns the notification posted for it, if any. */
    private fun push(vararg data: Pair<String, String>) = notifications.allNotifications.toSet().let { before ->
        service.onMessageReceived(RemoteMessage.Builder("fcm").setMessageId("f${System.nanoTime()}").setData(mapOf(*data)).build())
        // Compared with the set taken before the push, so it returns only the notification this
        // push posted, or null if it posted none. The nanoTime message id keeps every push
        // distinct.
        notifications.allNotifications.firstOrNull { it !in before }
    }

    /** [appId]'s top page and launch params, while it runs. */
    private fun page(appId: String) = DwsAndroid.instance.runtimeOf(appId)?.let { "${it.stack.top?.url} ${it.options.params}" }

    @Test
    fun aNewTokenIsRegisteredForTheUser() {
        signedIn()
        service.onNewToken("fcm-token-1")
        // The token reaches the server asynchronously, so the test waits for it before checking
        // that it belongs to user 101.
        run.until { standIns.dws.devices.containsKey("fcm-token-1") }
        assertEquals("101", standIns.dws.devices.getValue("fcm-token-1")["userId"])
    }

    @Test
    fun anIncomingPushReachesTheRunningAppsAndTheShade() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn()
        val page = run.views(run.top.window.decorView).filterIsInstance<WebView>().last()
        val shown = push("dws_app_id" to "dws.office.home", "title" to "Mail", "body" to "From the unit", "k" to "v1")!!
        // The page must receive the push's k value, v1, through evaluated JavaScript.
        run.until { shadowOf(page).lastEvaluatedJavascript.orEmpty().contains("v1") }
        // A plain push with an app id uses the default channel and opens PushTapActivity with its
        // data as extras, with no action buttons.
        assertEquals("dws_default", shown.channelId)
        assertEquals("Mail", shown.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(PushTapActivity::class.java.name, tap.component!!.className)
        assertEquals("v1", tap.getStringExtra("k"))
        assertEquals(null, shown.actions)

        // A transferred push gets exactly one action. Its intent carries dowaoffice_store=1, while
        // the plain tap intent lacks that extra.
        val transfer = push("type" to "transferred", "extra" to """{"trfID":42}""", "title" to "Letter")!!
        val accept = shadowOf(transfer.actions.single().actionIntent).savedIntent
        assertEquals("Nhận văn thư", transfer.actions.single().title)
        assertEquals("1", accept.getStringExtra("dowaoffice_store"))
        assertFalse(shadowOf(transfer.contentIntent).savedIntent.hasExtra("dowaoffice_store"))

        // Clearing started services means the next one read is the one this push started.
        shadowOf(run.app).clearStartedServices()
        // An incoming_call push posts no notification and starts CallService instead.
        assertEquals(null, push("type" to "incoming_call", "caller" to "0281234567", "title" to "Call"))
        assertEquals(CallService::class.java.name, shadowOf(run.app).nextStartedService.component!!.className)
    }

    @Test
    fun aTapCancelsItsNotificationRoutesItAndMarksItOpened() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn()
        // The accept action of a transferred push carries the notification id; dws_action keys win over type.
        val shown = push(
            "type" to "transferred", "extra" to """{"trfID":42}""", "title" to "Letter", "dws_message_id" to "m-1002",
            "dws_action" to "miniapp", "dws_app_id" to "dws.office.incoming", "dws_path" to "pages/detail/detail", "dws_params" to "arcID=7",
        )!!
        // Launching the accept action routes by the dws keys to the incoming mini-app at that path
        // and params. The notification is cancelled and the server marks m-1002 opened.
        run.launch(shadowOf(shown.actions.single().actionIntent).savedIntent)
        run.until { onScreen("dws.office.incoming") }
        assertEquals("pages/detail/detail arcID=7", page("dws.office.incoming"))
        assertTrue(notifications.allNotifications.isEmpty())
        run.until { opened("m-1002") }

        // A url action opens the link through an ACTION_VIEW intent. The started activities are
        // drained until one of them matches.
        val link = push("dws_action" to "url", "dws_url" to "https://docs.example/a", "title" to "Link")!!
        run.launch(shadowOf(link.contentIntent).savedIntent)
        assertTrue(generateSequence { shadowOf(run.app).nextStartedActivity }
            .any { it.action == Intent.ACTION_VIEW && it.dataString == "https://docs.example/a" })
    }

    @Test
    fun aLegacyPushTappedBeforeSignInOpensItsPathOnceSignedIn() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        run.launch()
        run.until { onScreen("dws.office.login") }
        // A push in the legacy form, with the type and an extra JSON and no dws keys.
        val shown = push("type" to "incomming", "extra" to """{"arcID":7,"srID":9}""", "title" to "Document received")!!
        run.launch(shadowOf(shown.contentIntent).savedIntent)
        // Tapped before sign-in, it opens a second MainActivity that stays on login. After the
        // sign-in, its path opens with a query built from the extra fields, arcID=7 then srID=9.
        run.until { run.activities.count { it is MainActivity } == 2 }
        assertTrue(onScreen("dws.office.login"))
        Bridge.call("dowaoffice.signIn", mapOf("phone" to "0901234567", "password" to "office123"), "dws.office.login")
        run.until { onScreen("dws.office.incoming") }
        // The trailing null is the launch params, since this form puts everything in the path.
        assertEquals("pages/detail/detail?arcID=7&srID=9 null", page("dws.office.incoming"))
    }

    @Test
    fun anInboxTapOverAMiniAppBringsTheInboxToTheFrontAndBackBringsTheMiniAppAgain() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn()
        // An inbox action brings MainActivity forward listing New mail. The window is laid out by
        // hand so the text can be read.
        run.launch(shadowOf(push("dws_action" to "inbox", "title" to "News")!!.contentIntent).savedIntent)
        run.until { run.top is MainActivity && "New mail" in run.texts(layOut(run.top)) }
        assertFalse(shadowOf(run.top).isTaskMovedToBack)
        // Frames wait for the clock, so that the launcher route's endless spinner can't hold the looper.
        ShadowChoreographer.setPaused(true)
        val main = run.top as ComponentActivity
        // Back from the inbox returns to the home mini-app.
        main.onBackPressedDispatcher.onBackPressed()
        run.until { onScreen("dws.office.home") }
        // MainActivity goes at the end: the frames of its launcher route's endless spinner would stall Compose in later tests.
        run.controllers.getValue(main).pause().stop().destroy()
    }

    @Test
    fun anArchivePushOpensTheDocumentsProgress() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn()
        // An archive push opens the progress mini-app with arcID in the path.
        run.launch(shadowOf(push("type" to "archive", "extra" to """{"arcID":9}""", "title" to "Decision")!!.contentIntent).savedIntent)
        run.until { onScreen("dws.office.progress") }
        assertEquals("pages/detail/detail?arcID=9 null", page("dws.office.progress"))
    }

    @Test
    fun theStoreActionOfATransferredPushOpensTheSecretariat() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn()
        // Its store action opens the secretariat, with autoStore=1 added after trfID in the query.
        val transfer = push("type" to "transferred", "extra" to """{"trfID":48}""", "title" to "Letter")!!
        run.launch(shadowOf(transfer.actions.single().actionIntent).savedIntent)
        run.until { onScreen("dws.office.secretariat") }
        assertEquals("pages/detail/detail?trfID=48&autoStore=1 null", page("dws.office.secretariat"))
    }

    @Test
    fun theInboxScreenLoadsFailsRetriesAndOpensAnItem() {
        signedIn()
        // The screen in an activity of its own, where its first frame can be caught before the load answers.
        standIns.dws.stop()
        val screen = try {
            // Added to run.activities so the running app tracks it along with its other
            // activities.
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { run.activities += it }.apply {
                setContent { InboxScreen(onBack = {}) }
                // The first frame, before the load can answer, shows the progress bar.
                layOut(this)
                assertTrue(progressShown(this))
                run.until { "Thử lại" in run.texts(this) }
            }
        } finally {
            standIns.dws.start()
        }
        run.click("Thử lại", screen)
        // After the retry the list shows both items, with no retry text and no progress bar.
        run.until { "New mail" in run.texts(screen) && !progressShown(screen) }
        assertTrue("Document received" in run.texts(screen))
        assertFalse("Thử lại" in run.texts(screen))
        // Tapping an item opens home at the mail detail page with its eID, and the server marks
        // its message opened.
        run.click("New mail", screen)
        run.until { page("dws.office.home") == "pages/mail-detail/mail-detail eID=5001" }
        run.until { opened("m-1001") }
    }

    @Test
    fun signingOutUnregistersTheTokenAndTheNextUserGetsANewOne() {
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A build with Firebase set up: its components found as the merged manifest would list them.
        shadowOf(run.app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = run.app.packageName
            name = "com.google.firebase.components.ComponentDiscoveryService"
            metaData = bundleOf(*listOf("com.google.firebase.messaging.FirebaseMessagingRegistrar", FcmStandIn::class.java.name)
                .map { "com.google.firebase.components:$it" to "com.google.firebase.components.ComponentRegistrar" }.toTypedArray())
        })
        // The token FcmStandIn hands out next.
        FcmStandIn.issued = "fcm-token-2"
        FirebaseApp.initializeApp(run.app, FirebaseOptions.Builder().setApplicationId("1:1000:android:0a").setProjectId("ops").setApiKey("key").setGcmSenderId("1000").build())
        try {
            signedIn()
            run.until { standIns.dws.devices.containsKey("fcm-token-2") }
            Bridge.call("dowaoffice.signOut")
            // Signing out must remove the device from the server and delete the token through
            // FirebaseMessaging, which FcmStandIn.deleteToken shows by clearing issued.
            run.until { !standIns.dws.devices.containsKey("fcm-token-2") && FcmStandIn.issued == null }

            // The next user who signs in, in the same run, gets the token FCM issues next.
            FcmStandIn.issued = "fcm-token-3"
            run.until { onScreen("dws.office.login") }
            Bridge.call("dowaoffice.signIn", mapOf("phone" to "0912345678", "password" to "office456"), "dws.office.login")
            // The second user needs the OTP step, and lastOtp supplies the code.
            Bridge.call("dowaoffice.verifyOtp", mapOf("otp" to standIns.office.lastOtp("0912345678")), "dws.office.login")
            run.until { standIns.dws.devices["fcm-token-3"]?.get("userId") == "102" }
        } finally {
            // Deleting the default FirebaseApp in finally keeps it from carrying into later tests.
            FirebaseApp.getInstance().delete()
        }
    }

    /**
     * A MeasureSpec that forces exactly this size.
     */
    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    /** Lays out [activity]'s window, which Robolectric leaves to the test here. */
    private fun layOut(activity: Activity) = activity.apply {
        // Measures and lays out the decor view at its current size and position, so the Compose
        // content gets a frame that can be read.
        window.decorView.let { it.measure(exactly(it.width), exactly(it.height)); it.layout(it.left, it.top, it.right, it.bottom) }
    }

    private fun progressShown(activity: Activity): Boolean {
        // Searches the semantics tree depth first for any node that carries progress bar range
        // info.
        fun any(n: SemanticsNode): Boolean = SemanticsProperties.ProgressBarRangeInfo in n.config || n.children.any(::any)
        // The child of the first ComposeView is the view that holds the semantics owner.
        val root = (run.views(activity.window.decorView).first { it is ComposeView } as ViewGroup).getChildAt(0)
        return any((root as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)
    }
}

/** FCM's part in the Firebase client: the token FCM issued to this device, read and deleted through FirebaseMessaging. */
class FcmStandIn : ComponentRegistrar, FirebaseInstanceIdInternal {
    companion object {
        /**
         * The token handed out through getToken and getTokenTask; deleteToken sets it to null. It
         * is volatile so that writes from the test thread are seen by reads on other threads.
         */
        @Volatile var issued: String? = null
    }

    /**
     * Registers this object as the instance id provider, together with an installations API that
     * answers a fixed id.
     */
    override fun getComponents(): List<Component<*>> = listOf(
        Component.of(this, FirebaseInstanceIdInternal::class.java),
        Component.of(object : FirebaseInstallationsApi {
            override fun getId(): Task<String> = Tasks.forResult("fid")
            // The task source is never completed, so this installation token request stays
            // pending.
            override fun getToken(forceRefresh: Boolean) = TaskCompletionSource<InstallationTokenResult>().task
            override fun delete(): Task<Void> = Tasks.forResult(null)
            override fun registerFidListener(listener: FidListener) = FidListenerHandle {}
        }, FirebaseInstallationsApi::class.java),
    )

    override fun getId() = "fid"
    /**
     * Both return the current issued value, which is null once deleteToken has cleared it.
     */
    override fun getToken() = issued
    override fun getTokenTask(): Task<String> = Tasks.forResult(issued)
    override fun deleteToken(senderId: String, scope: String) { issued = null }
    /**
     * New-token listeners are ignored and never called.
     */
    override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {}
}
