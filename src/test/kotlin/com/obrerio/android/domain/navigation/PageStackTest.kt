/*
 * Checks PageStack navigation rules on AppConfig objects built from JSON-like maps. The stack
 * holds at most ten pages, tab pages are reachable only through switchTab, and unknown routes are
 * refused. Each refusal surfaces as a DomainException code.
 */
package com.obrerio.android.domain.navigation

import com.obrerio.android.domain.distribution.AppConfig
import com.obrerio.android.domain.shared.DomainException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PageStackTest {
    /**
     * Three pages, two of them tab bar entries; "detail" is not a tab.
     */
    private val tabApp = AppConfig.fromJson(
        mapOf(
            "pages" to listOf("home", "mine", "detail"),
            "tabBar" to mapOf("list" to listOf(mapOf("pagePath" to "home"), mapOf("pagePath" to "mine"))),
        ),
    )

    /**
     * Runs the block, requires a DomainException, and returns its code.
     */
    private fun code(block: () -> Unit) = assertThrows(DomainException::class.java, block).code

    @Test
    fun stackIsCappedAtTenPages() {
        val stack = PageStack(AppConfig.fromJson(mapOf("pages" to listOf("a", "b"))))
        // launch puts one page on the stack and nine navigations fill it to ten, so a leading
        // slash is accepted. The next navigateTo gives STACK_FULL.
        stack.launch()
        repeat(9) { stack.navigateTo("/b") }
        assertEquals(10, stack.pages.size)
        assertEquals("STACK_FULL", code { stack.navigateTo("b") })
    }

    @Test
    fun tabPagesOnlyThroughSwitchTab() {
        val stack = PageStack(tabApp)
        stack.launch()
        // A config with a tab bar makes the root page a shell.
        assertTrue(stack.rootIsShell)
        assertEquals("TAB_PAGE", code { stack.navigateTo("mine") })
        // switchTab refuses "detail" because the tab bar does not list it.
        assertEquals("NOT_TAB", code { stack.switchTab("detail") })
        stack.switchTab("mine")
        assertEquals("mine", stack.activeTab)
        assertEquals("NO_SUCH_PAGE", code { stack.navigateTo("nowhere") })
    }
}
