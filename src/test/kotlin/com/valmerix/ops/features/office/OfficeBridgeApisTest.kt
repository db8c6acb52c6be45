/*
 * Drives the dowaoffice.* and supper.storage.* bridge APIs through the Bridge helpers under
 * Robolectric. App is set as the application, so each test boots the real Koin graph, while the
 * servers come from a StandIns rule started once per class. Most tests sign in first, because
 * profile, request, upload and appLock.enable answer ERR_NOT_LOGGED_IN without a live session.
 * Bridge.errorCode returns the code a failing call gives, and call casts a successful result to a
 * map. State is checked in DeviceStore, TokenStore and AppLock fetched from the current graph, and
 * stopKoin after each test lets the next App start a fresh one.
 */
package com.valmerix.ops.features.office

import android.app.Application
import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.obrerio.android.DwsAndroid
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.presentation.screen.DwsMiniAppActivity
import com.valmerix.ops.App
import com.valmerix.ops.MainActivity
import com.valmerix.ops.R
import com.valmerix.ops.StandIns
import com.valmerix.ops.core.device.DeviceStore
import com.valmerix.ops.core.security.AppLock
import com.valmerix.ops.core.storage.TokenStore
import com.valmerix.ops.features.Bridge
import com.valmerix.ops.features.onMain
import com.valmerix.ops.features.until
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowShortcutManager

/** The `dowaoffice.*` APIs a first-party mini-app page calls, against the office stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class OfficeBridgeApisTest {
    companion object {
        /**
         * This is a class rule, so the servers start once for the whole class. A test that stops
         * one restarts it before finishing.
         */
        @ClassRule @JvmField val standIns = StandIns()
    }

    /** Each test's App starts its own graph. */
    @After fun tearDown() { stopKoin() }

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter rather than a stored value because each test's App builds a new Koin graph,
     * and the store must come from the current one.
     */
    private val store get() = GlobalContext.get().get<DeviceStore>()

    /**
     * Signs in to the office server with a fixed account; later assertions rely on its ids (user
     * 101, unit 10).
     */
    private fun signIn() = Bridge.call("dowaoffice.signIn", mapOf("phone" to "0901234567", "password" to "office123"))

    @Suppress("UNCHECKED_CAST")
    private fun call(api: String, params: Map<String, Any?> = emptyMap()) = Bridge.call(api, params) as Map<String, Any?>

    @Test
    fun profileFromTheCacheAndRefreshedFromTheServer() {
        // Before sign-in there is no session, so profile fails rather than returning an empty map.
        assertEquals("ERR_NOT_LOGGED_IN", Bridge.errorCode("dowaoffice.profile"))
        signIn()
        val profile = call("dowaoffice.profile")
        assertEquals(listOf(101, "0901234567", 10, "Nguyen Van An", store.deviceId),
            listOf((profile["userId"] as Number).toInt(), profile["phone"], (profile["unitId"] as Number).toInt(), profile["fullName"], profile["deviceId"]))
        // Overwriting the cache with a profile holding only UId shows that profile is answered
        // from the cache. fullName comes back null until refresh=true fetches from the server and
        // rewrites the cache.
        store.cachedProfile = """{"UId":101}"""
        assertEquals(null, call("dowaoffice.profile")["fullName"])
        assertEquals("Nguyen Van An", call("dowaoffice.profile", mapOf("refresh" to true))["fullName"])
        // The cached profile JSON must not carry the session token.
        assertTrue(!store.cachedProfile!!.contains("token"))
    }

    @Test
    fun requestAndUploadSealedOrRaw() {
        signIn()
        // Here a leading slash and an explicit GET are used; the list is expected to hold one mail
        // with eID 5001.
        val mails = call("dowaoffice.request", mapOf("method" to "GET", "path" to "/mail/list"))
        assertEquals(listOf(5001), (mails["data"] as List<*>).map { ((it as Map<*, *>)["eID"] as Number).toInt() })
        // This request gives no method, carries a data body and sets sealed=false. The result map
        // reports the HTTP status, 200 here.
        val sent = call("dowaoffice.request", mapOf("path" to "mail/send", "data" to mapOf("to" to 102, "title" to "Hi"), "sealed" to false))
        assertEquals(200, sent["status"])
        val uploaded = call("dowaoffice.upload", mapOf("path" to "document/upload", "data" to mapOf("title" to "Plan")))
        assertEquals(10, ((uploaded["data"] as Map<*, *>)["arcID"] as Number).toInt())
        // A path containing .. is rejected as invalid params instead of being sent.
        assertEquals("ERR_INVALID_PARAMS", Bridge.errorCode("dowaoffice.request", mapOf("path" to "mail/../x")))
        // When the server answers a request with an error, the call fails with ERR_HTTP rather
        // than returning a result map.
        assertEquals("ERR_HTTP", Bridge.errorCode("dowaoffice.request", mapOf("method" to "GET", "path" to "mail/detail?eID=1")))
    }

    @Test
    fun anEndedSessionIsNotLoggedIn() {
        signIn()
        // After the server ends the account's sessions, both request and upload report
        // ERR_NOT_LOGGED_IN rather than an HTTP error.
        standIns.office.endSessions(101)
        assertEquals("ERR_NOT_LOGGED_IN", Bridge.errorCode("dowaoffice.request", mapOf("method" to "GET", "path" to "mail/list")))
        assertEquals("ERR_NOT_LOGGED_IN", Bridge.errorCode("dowaoffice.upload", mapOf("path" to "document/upload", "data" to mapOf("title" to "x"))))
    }

    @Test
    fun otherMiniAppsAreRefused() {
        // Every registered API name is called with a foreign appId and each must refuse with
        // ERR_PERMISSION_DENIED. Passing api as the message names the one that fails.
        val names = Bridge.names()
        assertTrue(names.containsAll(listOf("dowaoffice.appBadge", "dowaoffice.appLock.status", "dowaoffice.addShortcut")))
        for (api in names) assertEquals(api, "ERR_PERMISSION_DENIED", Bridge.errorCode(api, appId = "com.example.other"))
    }

    @Test
    fun appLockStatusAndEnable() {
        // The shadow controls what the biometric manager reports, so status and enable can be
        // checked both without and with biometrics.
        val biometrics = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(false)
        // The mini-app's screen the prompt would show over.
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // Without biometrics, status still reports kind and label, but available and enabled are
        // false, and it answers even before sign-in.
        assertEquals(mapOf("available" to false, "kind" to "fingerprint", "label" to "sinh trắc học", "enabled" to false),
            call("dowaoffice.appLock.status"))
        assertEquals("ERR_NOT_LOGGED_IN", Bridge.errorCode("dowaoffice.appLock.enable"))
        signIn()
        // When signed in but without biometrics, enable fails with ERR_UNAVAILABLE instead of
        // showing a prompt.
        assertEquals("ERR_UNAVAILABLE", Bridge.errorCode("dowaoffice.appLock.enable"))
        biometrics.setCanAuthenticate(true)
        assertEquals(true, call("dowaoffice.appLock.status")["available"])
        // disable answers with enabled false even when the lock was never turned on.
        assertEquals(false, call("dowaoffice.appLock.disable")["enabled"])
    }

    @Test
    fun appLockTurnsOnWithABiometricConfirmationAndOff() {
        // Registers the in-memory AndroidKeyStore provider and empties its keys. Enabling the lock
        // can then create a key, and the last assertion can see that key deleted.
        TestKeyStore.install()
        // The prompt shows over the calling mini-app's own screen.
        onMain { DwsAndroid.instance.startMiniAppWithId("dws.office.home") }
        // Starting the mini-app records an activity intent; building DwsMiniAppActivity from it
        // gives the prompt a live screen.
        Robolectric.buildActivity(DwsMiniAppActivity::class.java, shadowOf(context as Application).nextStartedActivity).setup()
        signIn()
        // start runs the call without waiting for it, and until polls until the shadow prompt has
        // appeared.
        val cancelled = Bridge.start("dowaoffice.appLock.enable")
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A user cancel on the prompt fails the call with a DwsBridgeException coded ERR_CANCELLED
        // and leaves the lock off.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")
        until { cancelled.isCompleted }
        assertEquals("ERR_CANCELLED", (runCatching { runBlocking { cancelled.await() } }.exceptionOrNull() as DwsBridgeException).code)
        assertEquals(false, call("dowaoffice.appLock.status")["enabled"])
        val enabling = Bridge.start("dowaoffice.appLock.enable")
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A successful authentication completes enable with enabled true and turns AppLock on.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        until { enabling.isCompleted }
        assertEquals(true, (runBlocking { enabling.await() } as Map<*, *>)["enabled"])
        assertEquals(true, GlobalContext.get().get<AppLock>().isOn)
        assertEquals(false, call("dowaoffice.appLock.disable")["enabled"])
        // disable must also delete the key from the keystore, which leaves TestKeyStore.keys
        // empty.
        assertTrue(TestKeyStore.keys.isEmpty())
    }

    @Test
    fun homeShortcutOpensTheMiniAppLink() {
        val shortcuts = context.getSystemService(ShortcutManager::class.java)!!
        // Pin requests are turned on in the shadow so that addShortcut can pin and report added
        // true.
        Shadow.extract<ShadowShortcutManager>(shortcuts).setIsRequestPinShortcutSupported(true)
        assertEquals(mapOf("added" to true), call("dowaoffice.addShortcut", mapOf("appId" to "dws.office.mail", "name" to "Thư")))
        val pinned = shortcuts.pinnedShortcuts.single()
        assertEquals("Thư", pinned.shortLabel)
        assertEquals("dowaoffice://open?appId=dws.office.mail", pinned.intent!!.dataString)
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(pinned.intent!!, 0)!!.activityInfo.name)
    }

    @Test
    fun homeShortcutIconFromTheGivenUrlTheCatalogTheOfficeServerElseTheLauncher() {
        val shortcuts = context.getSystemService(ShortcutManager::class.java)!!
        Shadow.extract<ShadowShortcutManager>(shortcuts).setIsRequestPinShortcutSupported(true)
        // Adds a shortcut and returns the icon of the last pinned one whose id is miniapp:<appId>;
        // getIcon is reached by reflection.
        fun icon(vararg params: Pair<String, String>): Icon {
            call("dowaoffice.addShortcut", mapOf(*params))
            val pinned = shortcuts.pinnedShortcuts.last { it.id == "miniapp:${params.toMap()["appId"]}" }
            return ShortcutInfo::class.java.getMethod("getIcon").invoke(pinned) as Icon
        }
        // The office stand-in draws each icon in a colour of its name; the tile's centre shows it.
        fun drawn(name: String, icon: Icon) = assertEquals(0xFF000000.toInt() or (name.hashCode() and 0xFFFFFF),
            (Icon::class.java.getMethod("getBitmap").invoke(icon) as Bitmap).getPixel(108, 108))
        // The expected colour is opaque alpha combined with the low 24 bits of the name's
        // hashCode. Sources are tried in order: an explicit icon URL, then the catalog's icon
        // (incoming-tile for dws.office.incoming), then the server's icon named by appId.
        drawn("given", icon("appId" to "dws.office.home", "icon" to "http://127.0.0.1:18602/images/miniapps/given.png"))
        drawn("incoming-tile", icon("appId" to "dws.office.incoming"))
        drawn("dws.office.home", icon("appId" to "dws.office.home"))
        // With the office server stopped no icon can be fetched, so the shortcut falls back to the
        // launcher mipmap.
        standIns.office.stop()
        try {
            assertEquals(R.mipmap.ic_launcher, icon("appId" to "dws.office.home").resId)
        } finally {
            // The restart is retried until it succeeds, and it sits in finally, so the server runs
            // again for later tests even when the assertion fails.
            until { runCatching { standIns.office.start() }.isSuccess }
        }
    }

    @Test
    fun supperStorageKeepsValuesAndTheSessionKeys() {
        // supper.storage.* needs no sign-in. Keys are trimmed, so " note " reads the entry stored
        // under note.
        Bridge.call("supper.storage.set", mapOf("key" to "note", "value" to "hi"))
        assertEquals("hi", Bridge.call("supper.storage.get", mapOf("key" to " note ")))
        Bridge.call("supper.storage.remove", mapOf("key" to "note"))
        assertEquals(null, Bridge.call("supper.storage.get", mapOf("key" to "note")))
        // A blank key is invalid.
        assertEquals("ERR_INVALID_PARAMS", Bridge.errorCode("supper.storage.get", mapOf("key" to " ")))
        // In this order of calls, setting token is refused while no userInfo has been stored, and
        // userInfo is refused when its value is a string rather than a map.
        assertEquals("ERR_INVALID_PARAMS", Bridge.errorCode("supper.storage.set", mapOf("key" to "token", "value" to "t1")))
        assertEquals("ERR_INVALID_PARAMS", Bridge.errorCode("supper.storage.set", mapOf("key" to "userInfo", "value" to "x")))
        Bridge.call("supper.storage.set", mapOf("key" to "userInfo", "value" to mapOf("UId" to 101, "PFullName" to "Nguyen Van An")))
        // userInfo stored on its own reads back null; it only reads back once a token has been
        // set.
        assertEquals(null, Bridge.call("supper.storage.get", mapOf("key" to "userInfo")))
        Bridge.call("supper.storage.set", mapOf("key" to "token", "value" to " t1 "))
        // The token value is trimmed and written to TokenStore, the store the session reads.
        assertEquals("t1", GlobalContext.get().get<TokenStore>().read())
        assertEquals("t1", Bridge.call("supper.storage.get", mapOf("key" to "token")))
        assertEquals("Nguyen Van An", (Bridge.call("supper.storage.get", mapOf("key" to "userInfo")) as Map<*, *>)["PFullName"])
        Bridge.call("supper.storage.remove", mapOf("key" to "token"))
        // Removing token clears both keys and also the cached profile.
        assertEquals(listOf(null, null), listOf("token", "userInfo").map { Bridge.call("supper.storage.get", mapOf("key" to it)) })
        assertEquals(null, store.cachedProfile)
    }

    @Test
    fun deviceAndForgetDevice() {
        signIn()
        val id = store.deviceId
        val device = call("dowaoffice.device")
        assertEquals(listOf(id, 101), listOf(device["deviceId"], device["userId"]))
        // The device record repeats the device id as IdTb and the user as tkID, with Type android.
        assertEquals(listOf(id, 101, "android"), (device["device"] as Map<*, *>).let { listOf(it["IdTb"], it["tkID"], it["Type"]) })
        // forgetDevice returns null and drops the device id, while userId shows the account is
        // still signed in.
        assertEquals(null, Bridge.call("dowaoffice.forgetDevice"))
        assertEquals(listOf(null, 101), call("dowaoffice.device").let { listOf(it["deviceId"], it["userId"]) })
    }

    @Test
    fun storageUsageAndClearKeepInstalledApps() {
        // Maps each usage group key to its byte count. Sizes are compared as differences from the
        // first reading, so files the App already wrote are not counted.
        fun bytes(usage: Map<String, Any?>) = (usage["groups"] as List<*>).associate { (it as Map<*, *>)["key"] to it["bytes"] as Long }
        val before = bytes(call("dowaoffice.storageUsage"))
        fun put(file: File, size: Int) = file.apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }
        val download = put(File(context.filesDir, "dws/data/app/u1/tmp/a.pdf"), 100)
        val shared = put(File(context.cacheDir, "dws-share-1"), 20)
        val preview = put(File(context.cacheDir, "dws-preview/b.png"), 50)
        val pkg = put(File(context.filesDir, "dws/pkg/app/index.html"), 30)
        val usage = call("dowaoffice.storageUsage")
        // Worked numbers: files = 100 (download) + 20 (shared cache file) = 120, images = 50
        // (preview), apps = 30 (installed package).
        assertEquals(mapOf("files" to 120L, "images" to 50L, "apps" to 30L), bytes(usage).mapValues { it.value - before[it.key]!! })
        assertEquals(bytes(usage).values.sum(), usage["totalBytes"])
        val left = call("dowaoffice.clearStorage")
        // Clearing deletes the download, shared and preview files but keeps the package file and
        // the emptied download directory.
        assertEquals(listOf(false, false, false, true), listOf(download, shared, preview, pkg).map { it.exists() })
        assertTrue(download.parentFile!!.isDirectory)
        assertEquals(mapOf("files" to 0L, "images" to 0L), bytes(left).filterKeys { it != "apps" })
        // files and images drop to 0 after clearing while apps keeps its size.
        assertEquals(bytes(usage)["apps"], bytes(left)["apps"])
    }

    @Test
    fun appBadgeTakesACount() {
        // count is required and must be a number: the string "3" is refused and 2.7 is accepted.
        assertEquals("ERR_INVALID_PARAMS", Bridge.errorCode("dowaoffice.appBadge"))
        assertEquals("ERR_INVALID_PARAMS", Bridge.errorCode("dowaoffice.appBadge", mapOf("count" to "3")))
        // No launcher under Robolectric takes a badge.
        assertEquals(mapOf("supported" to false), call("dowaoffice.appBadge", mapOf("count" to 2.7)))
    }
}
