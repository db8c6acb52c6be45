/*
 * Checks how GrantSet matches API names against grant entries and how DomainAllowlist matches
 * hosts and schemes.
 */
package com.obrerio.android.domain.permission

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GrantsAndAllowlistTest {

    @Test
    fun grantsAllowExactNamesPrefixesAndIntrinsics() {
        // "files.*" covers names under "files." but not "filesx.pick", and the exact grant
        // "ui.toast" does not cover "ui.modal".
        val g = GrantSet(listOf("files.*", "ui.toast"))
        assertTrue(g.allows("files.pick"))
        assertFalse(g.allows("filesx.pick"))
        assertTrue(g.allows("ui.toast"))
        assertFalse(g.allows("ui.modal"))
        // Even with no grants, "nav.back" is allowed but "storage.get" is not, and "*" allows any
        // name.
        assertTrue(GrantSet.NONE.allows("nav.back"))
        assertFalse(GrantSet.NONE.allows("storage.get"))
        assertTrue(GrantSet(listOf("*")).allows("custom.anything"))
    }

    @Test
    fun allowlistMatchesWildcardSubdomainsOnly() {
        // "*.Example.com" matches subdomains regardless of case but not the bare domain or
        // "badexample.com". A null host is refused.
        val a = DomainAllowlist(listOf("*.Example.com", "api.test"))
        assertTrue(a.allows("cdn.example.com"))
        assertFalse(a.allows("example.com"))
        assertFalse(a.allows("badexample.com"))
        assertTrue(a.allows("API.test"))
        assertFalse(a.allows(null))
        // With http, only the loopback address passes here.
        assertTrue(DomainAllowlist.isSecureOrLoopback("http", "127.0.0.1"))
        assertFalse(DomainAllowlist.isSecureOrLoopback("http", "example.com"))
    }
}
