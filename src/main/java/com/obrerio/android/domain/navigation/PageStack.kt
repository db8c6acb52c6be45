package com.obrerio.android.domain.navigation

import com.obrerio.android.domain.distribution.AppConfig
import com.obrerio.android.domain.distribution.TabItem
import com.obrerio.android.domain.shared.DomainException

/**
 * The page stack of one running app.
 *
 * Two collections:
 * - [stack] — the visible stack. Plain pages pushed by navigateTo, or a single
 *   tab shell once the app enters its tab bar;
 * - [tabs] — the tab pages owned by the tab bar, one per tab route, kept until
 *   the app closes.
 *
 * Max stack depth 10 → `STACK_FULL`, tab pages may not be pushed or redirected,
 * non-tab pages may not be switchTab'ed.
 * Pure: every mutation returns the [NavEffect]s to perform, in order.
 */
class PageStack(val config: AppConfig) {

    private val stack = mutableListOf<PageEntry>()
    private val tabs = LinkedHashMap<String, PageEntry>()
    private var nextId = 1

    /** The route of the current tab, or null outside the tab bar. */
    var activeTab: String? = null
        private set

    /** The visible stack, bottom first. Empty before [launch]. */
    val pages: List<PageEntry> get() = stack.toList()

    /** The top (visible) page, or null before [launch]. */
    val top: PageEntry? get() = stack.lastOrNull()

    /** The tab pages owned by the tab bar (not all on the stack). */
    val tabPages: Collection<PageEntry> get() = tabs.values

    /** Every live page. */
    val livePages: Set<PageEntry> get() = (stack + tabs.values).toSet()

    /** Whether the visible root is the tab shell (the app is in its tab bar). */
    val rootIsShell: Boolean get() = stack.isNotEmpty() && stack.first().isTab

    fun find(pageId: Int): PageEntry? = livePages.firstOrNull { it.pageId == pageId }

    // --- launch / lifecycle ---

    /**
     * Launches the app at [url] (default: the entry page). A tab-page entry
     * enters the tab bar directly.
     */
    fun launch(url: String? = null): List<NavEffect> {
        if (stack.isNotEmpty()) {
            throw DomainException("ALREADY_LAUNCHED", "The mini-app is already running.")
        }
        val target = resolve(url ?: config.entryPagePath)
        return openRoot(target)
    }

    // --- navigation ---

    /** navigateTo — pushes a top-level page; back restores the current page. */
    fun navigateTo(url: String): List<NavEffect> {
        val target = resolve(url)
        if (config.isTab(target.route)) {
            throw DomainException("TAB_PAGE", "\"${target.route}\" is a tab page; use switchTab.")
        }
        if (stack.size >= MAX_DEPTH) {
            throw DomainException("STACK_FULL", "At most $MAX_DEPTH pages can be open; use redirectTo.")
        }
        val entry = newPage(target, isTab = false)
        val previous = top
        stack.add(entry)
        return listOfNotNull(
            previous?.let { NavEffect.PageHidden(it) },
            NavEffect.PushPage(entry),
            NavEffect.PageShown(entry),
        )
    }

    /** navigateBack — restores the page [delta] steps down, or closes the app when ≥ depth. */
    fun navigateBack(delta: Int = 1): List<NavEffect> {
        if (delta < 1) throw DomainException("INVALID_DELTA", "delta must be at least 1.")
        if (delta >= stack.size) return closeAll()
        val popped = stack.subList(stack.size - delta, stack.size).reversed()
        repeat(delta) { stack.removeAt(stack.size - 1) }
        return popped.map { NavEffect.PageUnloaded(it) } +
            NavEffect.RemovePages(popped) +
            NavEffect.PageShown(top!!)
    }

    /** redirectTo — replaces the current page. */
    fun redirectTo(url: String): List<NavEffect> {
        val target = resolve(url)
        if (config.isTab(target.route)) {
            throw DomainException("TAB_PAGE", "\"${target.route}\" is a tab page; use switchTab.")
        }
        val current = top ?: throw DomainException("NOT_LAUNCHED", "The mini-app is not running.")
        if (current.isTab) {
            throw DomainException("FROM_TAB", "A tab page cannot be redirected; use navigateTo.")
        }
        val entry = newPage(target, isTab = false)
        stack[stack.size - 1] = entry
        return listOf(NavEffect.PageUnloaded(current), NavEffect.ReplacePage(current, entry), NavEffect.PageShown(entry))
    }

    /** switchTab — jumps to a tab page; every non-tab page is closed. */
    fun switchTab(url: String): List<NavEffect> {
        val target = resolve(url)
        val index = config.tabBar?.indexOf(target.route) ?: -1
        if (index < 0) throw DomainException("NOT_TAB", "\"${target.route}\" is not a tab page.")

        val effects = mutableListOf<NavEffect>()
        val cut = if (rootIsShell) 1 else 0

        // Close whatever sits above the shell (navigateTo pages) — back goes to the shell.
        if (stack.size > cut) {
            val closed = stack.subList(cut, stack.size).reversed()
            while (stack.size > cut) stack.removeAt(stack.size - 1)
            closed.forEach { effects.add(NavEffect.PageUnloaded(it)) }
            effects.add(NavEffect.RemovePages(closed))
        }

        val entry = tabs.getOrPut(target.route) { newPage(PageUrl(target.route, target.query), isTab = true) }
        tabs[target.route] = entry

        val isFirstLaunch = stack.isEmpty()
        if (isFirstLaunch) {
            stack.add(entry)
            activeTab = target.route
            effects.add(NavEffect.PushTabShell(index, entry))
            effects.add(NavEffect.PageShown(entry))
        } else {
            val old = stack.first()
            if (old.pageId == entry.pageId) {
                if (effects.isEmpty()) return emptyList() // already at that tab: no-op
                effects.add(NavEffect.PageShown(entry))
            } else {
                stack[0] = entry
                activeTab = target.route
                effects.add(NavEffect.PageHidden(old))
                effects.add(NavEffect.SelectTab(index, entry))
                effects.add(NavEffect.PageShown(entry))
            }
        }
        return effects
    }

    /** reLaunch — closes every page and opens [url]. */
    fun reLaunch(url: String): List<NavEffect> {
        val target = resolve(url)
        return closeAll(includeClose = false) + openRoot(target)
    }

    // --- presenter hand-off ---

    /** The user popped a plain page off the top: peel exactly that page off. */
    fun userPopped(pageId: Int): List<NavEffect> {
        if (stack.size <= 1 || stack.last().pageId != pageId) return emptyList()
        val popped = stack.removeAt(stack.size - 1)
        return listOf(NavEffect.PageUnloaded(popped), NavEffect.PageShown(top!!))
    }

    /** Closes the app: unloads every page, then CloseApp. */
    fun close(): List<NavEffect> = closeAll()

    /** Creates the tab pages not created yet, when the app is in its tab bar and preloads tabs. */
    fun prepareTabs(): List<PageEntry> {
        if (!rootIsShell || !config.preloadTabs) return emptyList()
        val items: List<TabItem> = config.tabBar?.items ?: emptyList()
        return items.filter { !tabs.containsKey(it.pagePath) }.map { item ->
            val entry = newPage(PageUrl(item.pagePath), isTab = true)
            tabs[item.pagePath] = entry
            entry
        }
    }

    // --- internals ---

    private fun resolve(url: String): PageUrl {
        val parsed = PageUrl.parse(url)
        if (!config.hasPage(parsed.route)) {
            throw DomainException("NO_SUCH_PAGE", "\"${parsed.route}\" is not in app.json pages.")
        }
        return parsed
    }

    private fun newPage(url: PageUrl, isTab: Boolean) = PageEntry(nextId++, url, isTab)

    private fun openRoot(target: PageUrl): List<NavEffect> =
        if (config.isTab(target.route)) {
            switchTab(target.toString())
        } else {
            val entry = newPage(target, isTab = false)
            stack.add(entry)
            listOf(NavEffect.PushPage(entry), NavEffect.PageShown(entry))
        }

    private fun closeAll(includeClose: Boolean = true): List<NavEffect> {
        val effects = mutableListOf<NavEffect>()
        // Unload the whole stack, then the tab pages that are not on it.
        val unloads = stack.reversed() + tabs.values.filter { tab -> tab !in stack }
        val removal = stack.reversed()
        stack.clear()
        tabs.clear()
        activeTab = null
        unloads.forEach { effects.add(NavEffect.PageUnloaded(it)) }
        if (removal.isNotEmpty()) effects.add(NavEffect.RemovePages(removal))
        if (includeClose) effects.add(NavEffect.CloseApp)
        return effects
    }

    companion object {
        const val MAX_DEPTH = 10
    }
}
