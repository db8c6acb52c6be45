package com.obrerio.android.application

import com.obrerio.android.application.distribution.BundleResolver
import com.obrerio.android.application.port.LaunchScreenPort
import com.obrerio.android.application.port.MiniPageView
import com.obrerio.android.application.port.MiniPageViewFactory
import com.obrerio.android.application.port.NavigatorPort
import com.obrerio.android.application.port.TelemetryRepository
import com.obrerio.android.application.runtime.LaunchListener
import com.obrerio.android.application.runtime.MiniAppLauncher
import com.obrerio.android.application.runtime.MiniAppRuntime
import com.obrerio.android.domain.navigation.NavEffect
import com.obrerio.android.domain.navigation.PageEntry
import com.obrerio.android.domain.runtime.LaunchInfo
import com.obrerio.android.domain.runtime.MiniStartOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MiniAppLauncherTest {
    private val backend = FakeDistribution()
    private val events = ArrayList<String>()
    private var keepAlive = 3
    private var screen: LaunchScreenPort? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val pages = object : MiniPageViewFactory {
        override suspend fun create(runtime: MiniAppRuntime, entry: PageEntry) = object : MiniPageView {
            override val entry = entry
            override fun broadcast(topic: String, data: Any?) {}
            override suspend fun dispose() {}
        }
    }
    private val navigator = object : NavigatorPort {
        override suspend fun present(runtime: MiniAppRuntime, effect: NavEffect) {}
        override suspend fun detach(runtime: MiniAppRuntime) {}
        override suspend fun reattach(runtime: MiniAppRuntime) {}
    }
    private val telemetry = object : TelemetryRepository {
        override suspend fun reportLaunch(appId: String, version: String, platform: String, hostVersion: String, deviceId: String, succeeded: Boolean, failureReason: String?) {}
    }
    private val listener = object : LaunchListener {
        override fun onStarted(runtime: MiniAppRuntime) { events += "started ${runtime.app.appId}" }
        override fun onClosed(runtime: MiniAppRuntime) { events += "closed ${runtime.app.appId}" }
        override fun onVisibility(runtime: MiniAppRuntime, visible: Boolean) {}
    }
    private val launcher = MiniAppLauncher(
        BundleResolver(backend, FakeStore(), 1, "1.0.0", "d", scope),
        pages, navigator, telemetry, "android", "1.0.0", "d", { "ak" }, { keepAlive }, listener, scope, { screen },
    )

    private fun publish(vararg ids: String) = ids.forEach { backend.published[it] = build(it, 1) }

    @Test
    fun oneStartAtATimePerApp() = runBlocking {
        publish("a")
        backend.delayMs = 50
        val both = listOf(async { launcher.start("a", MiniStartOptions()) }, async { launcher.start("a", MiniStartOptions()) })
        assertEquals(listOf(0, 0), both.map { it.await().code })
        assertEquals(listOf("started a"), events)
        assertEquals(1, launcher.apps.size)
    }

    @Test
    fun leavingTheLaunchScreenCancelsWith1009() = runBlocking {
        publish("a")
        backend.delayMs = 5_000
        var hidden = false
        screen = object : LaunchScreenPort {
            override fun show(info: LaunchInfo, onCancel: () -> Unit): LaunchScreenPort.Handle {
                onCancel()
                return LaunchScreenPort.Handle { hidden = true }
            }
        }
        assertEquals(1009, launcher.start("a", MiniStartOptions()).code)
        assertTrue(hidden)
        assertTrue(launcher.apps.isEmpty())
    }

    @Test
    fun childAppsOpenOnlyFromTheirParent() = runBlocking {
        backend.published["kid"] = build("kid", 1, onlyViaParent = true)
        backend.published["mom"] = build("mom", 1, children = listOf("kid"))
        assertEquals(1002, launcher.start("kid", MiniStartOptions()).code)
        assertEquals(0, launcher.start("mom", MiniStartOptions()).code)
        assertEquals(0, launcher.start("kid", MiniStartOptions(opener = "mom")).code)
    }

    @Test
    fun keepAliveCapAndIdleCloseTakeDetachedAppsOnly() = runBlocking {
        publish("a", "b", "c")
        keepAlive = 1
        launcher.start("a", MiniStartOptions())
        launcher.start("b", MiniStartOptions())
        assertEquals(2, launcher.apps.size) // nothing detached: the cap waits
        launcher.rootLeft(launcher.runtimeOf("a")!!)
        launcher.start("c", MiniStartOptions())
        assertEquals(listOf("b", "c"), launcher.apps.map { it.app.appId })
        launcher.rootLeft(launcher.runtimeOf("b")!!)
        launcher.closeIdle(maxIdleMs = 60_000)
        assertEquals(2, launcher.apps.size)
        launcher.closeIdle(maxIdleMs = 60_000, now = System.currentTimeMillis() + 60_001)
        assertEquals(listOf("c"), launcher.apps.map { it.app.appId })
    }
}
