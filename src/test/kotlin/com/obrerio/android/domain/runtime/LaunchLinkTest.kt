/*
 * Checks LaunchLink.parse. It takes a link, the custom scheme and the https hosts accepted for
 * links, and returns an app id with start options, or null when the link is refused.
 */
package com.obrerio.android.domain.runtime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LaunchLinkTest {
    private val hosts = listOf("links.example")

    @Test
    fun customSchemeLinkCarriesTheStartOptions() {
        // The path parameter is percent-decoded once, so "detail%3Fid%3D1" becomes "detail?id=1".
        // verType 2 is read as a number and ticket becomes previewTicket.
        val (appId, options) = LaunchLink.parse("dowaoffice://open?appId=a.b&path=detail%3Fid%3D1&verType=2&ticket=t1", "dowaoffice", hosts)!!
        assertEquals("a.b", appId)
        assertEquals("detail?id=1", options.entryPath)
        assertEquals(2, options.verType)
        assertEquals("t1", options.previewTicket)
    }

    @Test
    fun httpsLinksOnlyFromListedHosts() {
        // The host is compared regardless of case and a path ending in "/open" is accepted. A
        // listed host is refused over http or with a "close" path.
        assertEquals("x", LaunchLink.parse("https://LINKS.example/s/open?appId=x", "dowaoffice", hosts)?.first)
        assertNull(LaunchLink.parse("https://other.example/open?appId=x", "dowaoffice", hosts))
        assertNull(LaunchLink.parse("http://links.example/open?appId=x", "dowaoffice", hosts))
        assertNull(LaunchLink.parse("https://links.example/s/close?appId=x", "dowaoffice", hosts))
    }

    @Test
    fun refusedLinks() {
        // Each of these is refused: a foreign scheme, no appId, verType 4, an action other than
        // "open", and text that is not a link.
        assertNull(LaunchLink.parse("other://open?appId=x", "dowaoffice", hosts))
        assertNull(LaunchLink.parse("dowaoffice://open?path=home", "dowaoffice", hosts))
        assertNull(LaunchLink.parse("dowaoffice://open?appId=x&verType=4", "dowaoffice", hosts))
        assertNull(LaunchLink.parse("dowaoffice://start?appId=x", "dowaoffice", hosts))
        assertNull(LaunchLink.parse("not a link", "dowaoffice", hosts))
    }
}
