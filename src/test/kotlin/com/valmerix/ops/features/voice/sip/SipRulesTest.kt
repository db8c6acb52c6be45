/*
 * Checks the wire-level helpers without any network: SipMessage parsing and response building,
 * SipDigest's Authorization values and Sdp's parse, offer and answer. The expected digest
 * responses are recomputed here with MD5 from the same inputs.
 */
package com.valmerix.ops.features.voice.sip

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The wire rules of SipMessage, SipDigest and Sdp that the dialogue rests on. */
class SipRulesTest {
    /**
     * Lowercase hex of the MD5 digest; formatting a Byte with %02x yields two digits even for
     * negative bytes.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test fun parsesCompactFoldedHeadersAndCutsTheBody() {
        // Uses compact headers (v Via, t To, i Call-ID, l Content-Length) and folds the To tag
        // onto a continuation line that starts with a space.
        val raw = "SIP/2.0 180 Ringing\r\nv: SIP/2.0/WSS a.invalid;branch=z9hG4bKx\r\nt: <sip:1@h>\r\n ;tag=abc\r\n" +
            "i: id1\r\nCSeq: 7 INVITE\r\nl: 3\r\n\r\nv=0 and more"
        val m = SipMessage.parse(raw.toByteArray(), raw.length)!!
        assertTrue(m.isResponse)
        assertEquals(180, m.status)
        assertEquals("abc", m.toTag)
        assertEquals("id1", m.callId)
        assertEquals("z9hG4bKx", m.branch)
        assertEquals("INVITE", m.method)
        // l: 3 limits the body to its first three characters, dropping " and more".
        assertEquals("v=0", m.body)
        // A start line that is neither a request nor a status line gives null.
        assertNull(SipMessage.parse("HELLO\r\n\r\n".toByteArray(), 9))
    }

    @Test fun responseCopiesTheRequestAndTagsTo() {
        val req = SipMessage("INVITE sip:alice@h SIP/2.0", mutableListOf("Via" to "v1", "Via" to "v2",
            "From" to "\"Khách\" <sip:09@h>;tag=f", "To" to "<sip:alice@h>", "Call-ID" to "c", "CSeq" to "1 INVITE"))
        assertTrue(req.isRequest)
        assertEquals("sip:alice@h", req.requestUri)
        assertEquals("Khách", SipMessage.displayNameOf(req.header("From")!!))
        // Both Via values are copied in order; the 200 gets To tag t1, while the 100 below gets
        // none.
        val wire = SipMessage.response(req, 200, "OK", "t1").encode()
        val r = SipMessage.parse(wire, wire.size)!!
        assertEquals("SIP/2.0 200 OK", r.startLine)
        assertEquals(listOf("v1", "v2"), r.all("Via"))
        assertEquals("t1", r.toTag)
        assertNull(SipMessage.response(req, 100, "Trying", "t1").toTag)
        assertTrue(SipMessage.newBranch().matches(Regex("z9hG4bK[0-9a-f]{16}")))
    }

    @Test fun digestFollowsRfc2617() {
        // Offered qop "auth-int,auth", the client must pick auth and send nc 00000001, so the
        // response is md5(HA1:nonce:nc:cnonce:auth:HA2).
        val withQop = SipDigest.authorize("Digest realm=\"r\", nonce=\"n1\", qop=\"auth-int,auth\", opaque=\"o\"",
            "REGISTER", "sip:h", "alice", "pw")!!
        // Collects key=value pairs, taking the bare value (group 3) when present and otherwise the
        // quoted one (group 2).
        val p = Regex("""(\w+)=(?:"([^"]*)"|([^\s,]+))""").findAll(withQop).associate { it.groupValues[1] to (it.groups[3]?.value ?: it.groupValues[2]) }
        val ha1 = md5("alice:r:pw"); val ha2 = md5("REGISTER:sip:h")
        assertEquals(md5("$ha1:n1:00000001:${p["cnonce"]}:auth:$ha2"), p["response"])
        assertEquals("auth", p["qop"]); assertEquals("o", p["opaque"])
        // Unquoted parameters with algorithm=MD5 and no qop give the short form
        // md5(HA1:nonce:HA2).
        val plain = SipDigest.authorize("Digest realm=r, nonce=n2, algorithm=MD5", "INVITE", "sip:1@h", "alice", "pw")!!
        assertTrue(plain.contains("response=\"${md5("$ha1:n2:${md5("INVITE:sip:1@h")}")}\""))
        // Any algorithm other than MD5, or a scheme other than Digest, gives null.
        assertNull(SipDigest.authorize("Digest realm=\"r\", nonce=\"n\", algorithm=SHA-256", "INVITE", "u", "a", "p"))
        assertNull(SipDigest.authorize("Basic realm=\"r\"", "INVITE", "u", "a", "p"))
    }

    @Test fun sdpParsesTheAudioSectionAndAnswersOneCodec() {
        val remote = Sdp.parse("v=0\r\nc=IN IP4 10.0.0.1\r\nm=video 5000 RTP/AVP 96\r\nm=audio 4000 RTP/AVP 18 8 0 96\r\n" +
            "c=IN IP4 10.0.0.2\r\na=rtpmap:96 telephone-event/8000\r\na=sendonly\r\n")!!
        assertEquals(Sdp("10.0.0.2", 4000, listOf(18, 8, 0, 96), 96, "sendonly"), remote)
        // From 18, 8, 0 the answer keeps only 8, plus the telephone-event payload 96, and turns
        // sendonly into recvonly.
        val answer = Sdp.parse(Sdp.answer(remote, "1.2.3.4", 6000, 1L))!!
        assertEquals(Sdp("1.2.3.4", 6000, listOf(8, 96), 96, "recvonly"), answer)
        val offer = Sdp.offer("1.2.3.4", 6000, 1L)
        assertTrue(offer.startsWith("v=0\r\no=- 1 1 IN IP4 1.2.3.4\r\n"))
        assertTrue("a=rtpmap:0 PCMU/8000\r\n" in offer && "a=fmtp:101 0-16\r\n" in offer)
        assertEquals(listOf(0, 8, 101), Sdp.parse(offer)!!.payloads)
        // With no codec the answer can use, there is no answer.
        assertNull(Sdp.answer(Sdp("h", 1, listOf(18), null), "a", 2, 1L))
        // An audio port of 0 makes the whole description unusable.
        assertNull(Sdp.parse("v=0\r\nm=audio 0 RTP/AVP 0\r\nc=IN IP4 1.1.1.1\r\n"))
    }
}
