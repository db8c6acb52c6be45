/*
 * Checks how push payloads become routing actions and how those actions are dispatched. LegacyPush
 * turns a flat string map into a PushAction or a transfer id. That map holds a type, a JSON extra
 * and optional dws_* keys. PushRouter takes an action and marks its message opened straight away.
 * It holds mini-app launches until its readiness check returns true and flushPending is called.
 * The router is built from in-memory repositories and callbacks that record each call into a list,
 * so each assertion reads the effect directly.
 */
package com.valmerix.ops.features.notifications

import arrow.core.Either
import com.obrerio.android.domain.push.InboxItem
import com.obrerio.android.domain.push.PushAction
import com.valmerix.ops.core.error.Failure
import com.valmerix.ops.features.miniapps.domain.MiniApp
import com.valmerix.ops.features.miniapps.domain.MiniAppRepository
import com.valmerix.ops.features.notifications.application.LegacyPush
import com.valmerix.ops.features.notifications.application.PushRouter
import com.valmerix.ops.features.notifications.domain.NotificationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PushRoutingTest {

    @Test
    fun legacyPushesMapToTheirMiniAppPaths() {
        // The type string is matched exactly as written. The extra's arcID (7) and srID (9) become
        // query parameters, and the dowaoffice_store value 1 becomes autoStore=1, which gives the
        // expected detail path.
        assertEquals(
            PushAction.OpenMiniApp(null, "dws.office.incoming", "/pages/detail/detail?arcID=7&srID=9&autoStore=1", null),
            LegacyPush.actionOf(mapOf("type" to "incomming", "extra" to """{"arcID":7,"srID":9}""", "dowaoffice_store" to "1")),
        )
        // Without the primary id the app opens at its home; dws_action keys win over type.
        assertEquals(
            PushAction.OpenMiniApp(null, "dws.office.home", null, null),
            LegacyPush.actionOf(mapOf("type" to "MAIL", "extra" to "{}")),
        )
        // dws_message_id becomes the action's message id, the id the router later hands to
        // markOpened.
        assertEquals(
            PushAction.OpenUrl("m1", "https://x.example"),
            LegacyPush.actionOf(mapOf("type" to "mail", "dws_action" to "url", "dws_url" to "https://x.example", "dws_message_id" to "m1")),
        )
        // An unrecognised type with no dws_action key yields null rather than a default action.
        assertNull(LegacyPush.actionOf(mapOf("type" to "unknown")))
        // transferId reads trfID from extra only for the transferred type and returns it as a
        // string. The next assertion shows the same extra under another type gives null.
        assertEquals("42", LegacyPush.transferId(mapOf("type" to "transferred", "extra" to """{"trfID":42}""")))
        assertNull(LegacyPush.transferId(mapOf("type" to "mail", "extra" to """{"trfID":42}""")))
    }

    @Test
    fun actionsWaitUntilAttachedAndAreMarkedOpenedAtOnce() {
        // These are recorders: opened collects ids passed to markOpened and apps collects launches
        // as appId+path?params. screens collects both screen and url callbacks, and failures
        // collects errors the router reports.
        val opened = mutableListOf<String>()
        val apps = mutableListOf<String>()
        val screens = mutableListOf<String>()
        val failures = mutableListOf<Failure>()
        // The readiness lambda reads this var on every check, so flipping it later changes what
        // flushPending does.
        var ready = false
        // The router gets an Unconfined scope, so its coroutines run in the caller's thread; the
        // fakes never suspend, so effects are visible as soon as handle or flushPending returns.
        val router = PushRouter(
            object : NotificationRepository {
                override suspend fun register(token: String) = Either.Right(Unit)
                override suspend fun unregister(token: String) = Either.Right(Unit)
                override suspend fun inbox(): Either<Failure, List<InboxItem>> = Either.Right(emptyList())
                override suspend fun markOpened(messageId: String) { opened += messageId }
            },
            object : MiniAppRepository {
                override suspend fun list(): Either<Failure, List<MiniApp>> = Either.Right(emptyList())
                // Records each launch and fails only for appId "bad", returning a Failure the
                // router is expected to pass to its failure callback.
                override suspend fun open(appId: String, path: String?, params: String?, title: String?, iconUrl: String?, pathOnTop: Boolean): Either<Failure, Unit> {
                    apps += "$appId$path?$params"
                    return if (appId == "bad") Either.Left(Failure.MiniApp("no", 1002)) else Either.Right(Unit)
                }
                override suspend fun openByScan(): Either<Failure, Unit> = Either.Right(Unit)
            },
            { ready },
            { screens += it },
            { screens += "url:$it" },
            "inbox",
            CoroutineScope(Dispatchers.Unconfined),
            { failures += it },
        )

        // The message is marked opened at once even though the launch is held back while ready is
        // false.
        router.handle(PushAction.OpenMiniApp("m1", "a.b", "/p", "x=1"))
        assertEquals(listOf("m1"), opened)
        assertEquals(emptyList<String>(), apps)
        // Flushing while not ready keeps the action queued instead of dropping it.
        router.flushPending()
        assertEquals(emptyList<String>(), apps)

        ready = true
        // Two flushes after ready produce one launch, so a pending action is consumed only once.
        router.flushPending()
        router.flushPending()
        assertEquals(listOf("a.b/p?x=1"), apps)

        // ready is already true here. OpenInbox reaches the screen callback with the "inbox" route
        // given to the constructor, OpenScreen passes its own route, and OpenUrl goes to the url
        // callback.
        router.handle(PushAction.OpenInbox(null))
        router.handle(PushAction.OpenScreen(null, "settings"))
        router.handle(PushAction.OpenUrl(null, "https://x.example"))
        // The failing launch returns Left, which reaches the failures callback instead of throwing
        // out of handle.
        router.handle(PushAction.OpenMiniApp(null, "bad", null, null))
        assertEquals(listOf("inbox", "settings", "url:https://x.example"), screens)
        assertEquals(listOf(Failure.MiniApp("no", 1002)), failures)
    }
}
