package com.valmerix.ops.features

import android.os.Looper
import com.obrerio.android.DwsAndroid
import com.obrerio.android.application.host.MiniApiCall
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Plays a mini-app page's part for the host's `custom.*` APIs: looks the API up among those the
 * app installed on [DwsAndroid] and calls it as `appId` would, pumping the main looper meanwhile.
 */
internal object Bridge {
    fun call(api: String, params: Map<String, Any?> = emptyMap(), appId: String = "dws.office.home"): Any? =
        start(api, params, appId).let { call -> until { call.isCompleted }; runBlocking { call.await() } }

    /** Starts the call on the main dispatcher; the bridge answers a Unit result as null. */
    fun start(api: String, params: Map<String, Any?> = emptyMap(), appId: String = "dws.office.home"): Deferred<Any?> {
        @Suppress("UNCHECKED_CAST")
        val apis = DwsAndroid::class.java.getDeclaredField("customApis").apply { isAccessible = true }
            .get(DwsAndroid.instance) as Map<String, suspend (MiniApiCall) -> Any?>
        val handler = checkNotNull(apis[api]) { "$api is not installed" }
        return CoroutineScope(Dispatchers.Main).async { handler(MiniApiCall(appId, api, 0, params)).takeUnless { it == Unit } }
    }

    /** The bridge error code [api] answers with. */
    fun errorCode(api: String, params: Map<String, Any?> = emptyMap(), appId: String = "dws.office.home"): String =
        try {
            call(api, params, appId)
            fail("$api answered without an error"); ""
        } catch (e: DwsBridgeException) {
            e.code
        }

    /** Names of every installed API. */
    @Suppress("UNCHECKED_CAST")
    fun names(): Set<String> = (DwsAndroid::class.java.getDeclaredField("customApis").apply { isAccessible = true }
        .get(DwsAndroid.instance) as Map<String, Any?>).keys
}

/** Runs [block] on the main dispatcher and waits for it, pumping the main looper. */
internal fun <T> onMain(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.Main).async { block() }
    until { job.isCompleted }
    return runBlocking { job.await() }
}

/** Pumps the main looper until [done] holds (15 s at most). */
internal fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Pumps the main looper with its clock moving (frames draw, timers fire) until [done] holds. */
internal fun pump(done: () -> Boolean) = until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }
