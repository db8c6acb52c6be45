package com.valmerix.ops

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import com.obrerio.android.DwsAndroid
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import stubs.dws.DwsBackendStub
import stubs.office.OfficeAccountStub

/** The DWS backend and office account stand-ins, for a test class (`@ClassRule`). */
class StandIns : ExternalResource() {
    lateinit var dws: DwsBackendStub
    lateinit var office: OfficeAccountStub

    override fun before() {
        dws = DwsBackendStub().start()
        office = OfficeAccountStub().start()
    }

    override fun after() {
        dws.stop()
        office.stop()
    }
}

/**
 * The real [App] in Robolectric (the test class names it in `@Config(application = App::class)`):
 * starts the activities the app asks for as the system would, reads the screen, and after the test
 * stops the Koin graph and forgets the SDK instance, so the next test's App starts afresh.
 */
class RunningApp : ExternalResource() {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    /** The activities created so far, oldest first. */
    val activities = mutableListOf<Activity>()

    /** The foreground activity: the newest one still alive. */
    val top: Activity get() = activities.last { !it.isFinishing && !it.isDestroyed }

    /** The intent the launcher icon sends. */
    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, MainActivity::class.java.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun launch(intent: Intent = launcherIntent()): Activity = start(intent)

    /** Runs the main looper and starts each activity the app asks for, until [done] holds. */
    fun until(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; on screen: ${describe()}" }
            // Bounded, so that a screen that animates for ever can't hold the loop.
            val looper = shadowOf(Looper.getMainLooper())
            repeat(500) { if (!looper.isIdle) looper.runOneTask() }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
            // Intents without a component (a browser, a chooser) have no activity of the app to start.
            shadowOf(app).nextStartedActivity?.let { if (it.component != null) start(it) } ?: Thread.sleep(10)
        }
    }

    val controllers = mutableMapOf<Activity, ActivityController<*>>()

    private fun start(intent: Intent): Activity {
        // Reordered to the front, a live activity gets the intent and comes back on top, as the system does it.
        if (intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0) {
            activities.lastOrNull { it.javaClass.name == intent.component!!.className && !it.isFinishing }?.let { live ->
                controllers.getValue(live).newIntent(intent)
                activities.remove(live)
                return live.also { activities += it }
            }
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().also { controllers[it.get()] = it }.get().also { activities += it }
    }

    /** The texts on [activity]'s screen: its views' and its Compose nodes'. */
    fun texts(activity: Activity = top): List<String> = texts(activity.window.decorView)

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewRootForTest -> texts(v.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    fun click(text: String, activity: Activity = top) = click(text, activity.window.decorView)

    /** Clicks the Compose node showing [text] (or an icon described so) under [root]: a screen's or a dialog's. */
    fun click(text: String, root: View) {
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                text in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
                ?: node.children.firstNotNullOfOrNull(::find)
        fun clickable(node: SemanticsNode?): SemanticsNode? =
            node?.takeIf { it.config.getOrNull(SemanticsActions.OnClick) != null } ?: node?.parent?.let(::clickable)
        val node = checkNotNull(views(root).filterIsInstance<ViewRootForTest>()
            .firstNotNullOfOrNull { clickable(find(it.semanticsOwner.unmergedRootSemanticsNode)) }) { "no $text to click" }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The URL of the page in [activity], if it shows one. */
    fun pageUrl(activity: Activity = top): String? =
        views(activity.window.decorView).filterIsInstance<WebView>().lastOrNull()?.let { shadowOf(it).lastLoadedUrl ?: it.url }

    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun describe(): String = activities.lastOrNull { !it.isDestroyed }?.let { "${it.javaClass.name} ${texts(it)} ${pageUrl(it)}" } ?: "nothing"

    /** A test class that stops only Koin leaves its App's SDK behind; then this App is started again on a fresh one. */
    override fun before() {
        val sdkApp = DwsAndroid::class.java.getDeclaredField("app").apply { isAccessible = true }.get(DwsAndroid.instance)
        if (sdkApp !== app) {
            reset()
            app.onCreate()
        }
    }

    private fun reset() {
        stopKoin()
        DwsAndroid::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, null)
        // koin-compose keeps the first Koin it reads for the JVM's life: the next App's Koin is read afresh.
        val koinLocals = Class.forName("org.koin.compose.KoinApplicationKt")
        listOf("LocalKoinApplication", "LocalKoinScope").forEach { name ->
            val factory = Class.forName("${koinLocals.name}\$$name\$1").getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null)
            val holder = Class.forName("androidx.compose.runtime.LazyValueHolder").getConstructor(Function0::class.java).newInstance(factory)
            CompositionLocal::class.java.getDeclaredField("defaultValueHolder").apply { isAccessible = true }
                .set(koinLocals.getDeclaredField(name).apply { isAccessible = true }.get(null), holder)
        }
    }

    override fun after() {
        // Screens finish their transitions in this test: a Compose frame still due when Robolectric clears the looper stalls the next tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        activities.reversed().filter { !it.isDestroyed }.forEach { runCatching { it.finish() } }
        reset()
    }
}
