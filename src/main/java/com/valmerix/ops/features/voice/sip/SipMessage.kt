package com.valmerix.ops.features.voice.sip

import java.security.SecureRandom
import java.util.Locale
import kotlin.math.min

/**
 * Minimal SIP message model: a hand-rolled parser/encoder for the wire format.
 * One message type serves both requests and responses, told apart by the start-line.
 * Common headers are exposed as accessors; unknown headers pass through untouched
 * so the message re-encodes faithfully when re-sent.
 *
 * Compact header forms are normalized on lookup, and body handling follows
 * `Content-Length`. Header values are kept as strings.
 */
class SipMessage(
    /** The request start-line or the response status-line. */
    val startLine: String,
    val headers: MutableList<Pair<String, String>> = mutableListOf(),
    val body: String = "",
) {
    val isRequest: Boolean get() = !startLine.startsWith("SIP/")
    val isResponse: Boolean get() = !isRequest

    /** Request method (`INVITE`…); for a response, the CSeq method. */
    val method: String
        get() = if (isRequest) startLine.substringBefore(' ') else cseqMethod

    /** The second start-line field, or empty when there is none. */
    val requestUri: String
        get() = startLine.split(' ').let { if (1 < it.size) it[1] else "" }

    /** The status code (response only); 0 for a request. */
    val status: Int
        get() = if (isRequest) 0 else startLine.split(' ').getOrNull(1)?.toIntOrNull() ?: 0

    fun header(name: String): String? =
        headers.firstOrNull { matches(it.first, name) }?.second

    fun all(name: String): List<String> =
        headers.filter { matches(it.first, name) }.map { it.second }

    fun set(name: String, value: String) {
        headers.removeAll { matches(it.first, name) }
        headers += name to value
    }

    val callId: String get() = header("Call-ID") ?: ""
    val cseq: Long get() = header("CSeq")?.trim()?.substringBefore(' ')?.toLongOrNull() ?: 0L
    val cseqMethod: String get() = header("CSeq")?.trim()?.substringAfter(' ')?.trim() ?: ""
    val fromTag: String? get() = header("From")?.let { tagOf(it) }
    val toTag: String? get() = header("To")?.let { tagOf(it) }
    /** The top `Via` branch parameter — the transaction id. */
    val branch: String?
        get() = header("Via")
            ?.let { Regex(""";\s*branch=([^;,\s]+)""", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) }

    /** Serialize to wire bytes, with `Content-Length` recomputed from [body]. */
    fun encode(): ByteArray {
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        val sb = StringBuilder(startLine).append("\r\n")
        headers.filter { !matches(it.first, "Content-Length") }
            .forEach { (n, v) -> sb.append(n).append(": ").append(v).append("\r\n") }
        sb.append("Content-Length: ").append(bodyBytes.size).append("\r\n\r\n")
        return sb.toString().toByteArray(Charsets.UTF_8) + bodyBytes
    }

    override fun toString(): String = String(encode(), Charsets.UTF_8)

    companion object {
        private val COMPACT = mapOf(
            "v" to "via", "f" to "from", "t" to "to", "i" to "call-id",
            "m" to "contact", "l" to "content-length", "c" to "content-type",
            "k" to "supported",
        )

        private fun norm(name: String): String =
            name.trim().lowercase(Locale.ROOT).let { COMPACT[it] ?: it }

        /** Whether two header names refer to the same header (case- & compact-insensitive). */
        private fun matches(a: String, b: String): Boolean = norm(a) == norm(b)

        /** The `tag=` parameter of a name-addr header, if present. */
        fun tagOf(header: String): String? =
            Regex(""";\s*tag=([^;,\s>]+)""", RegexOption.IGNORE_CASE).find(header.substringAfterLast('>'))?.groupValues?.get(1)

        /** The bare URI of a name-addr/addr-spec header (`"Name" <sip:x@h;p>` or `sip:x@h`). */
        fun uriOf(header: String): String =
            if ('<' in header) header.substringAfter('<').substringBefore('>')
            else header.trim().substringBefore(';')

        /** The user part of a `sip:`/`sips:` URI. */
        fun userOf(uri: String): String = uri.substringAfter(':').substringBefore('@').substringBefore(';')

        /** The optional display-name of a name-addr header. */
        fun displayNameOf(header: String): String? =
            header.substringBefore('<', "").trim().trim('"').trim().takeIf { it.isNotEmpty() && '<' in header }

        private val random = SecureRandom()

        /** A random token built from [bytes] random bytes. */
        fun token(bytes: Int = 8): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

        /** A fresh Via branch value. */
        fun newBranch(): String = "z9hG4bK" + token(8)

        /**
         * Parse one datagram into a message, or `null` if it isn't a SIP message.
         * The body is trimmed to `Content-Length` when one is present.
         */
        fun parse(data: ByteArray, length: Int): SipMessage? {
            val text = String(data, 0, length, Charsets.UTF_8)
            val sep = text.indexOf("\r\n\r\n").let { if (it >= 0) it else text.indexOf("\n\n") }
            if (sep < 0) return null
            val head = text.substring(0, sep)
            var body = text.substring(sep).trimStart('\r', '\n')

            val lines = head.split("\r\n", "\n")
            val startLine = lines.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            if (!startLine.startsWith("SIP/2.0") && !startLine.endsWith("SIP/2.0")) return null

            val headers = mutableListOf<Pair<String, String>>()
            for (raw in lines.drop(1)) {
                if ((raw.startsWith(" ") || raw.startsWith("\t")) && headers.isNotEmpty()) {
                    val (n, v) = headers.removeAt(headers.lastIndex)
                    headers += n to (v + " " + raw.trim())           // folded continuation
                    continue
                }
                val colon = raw.indexOf(':')
                if (colon > 0) headers += raw.substring(0, colon).trim() to raw.substring(colon + 1).trim()
            }
            SipMessage(startLine, headers).header("Content-Length")?.trim()?.toIntOrNull()?.takeIf { it >= 0 }?.let { len ->
                val bytes = body.toByteArray(Charsets.UTF_8)
                body = String(bytes, 0, min(len, bytes.size), Charsets.UTF_8)
            }
            return SipMessage(startLine, headers, body)
        }

        /**
         * Build a response to [req]: copies its Via, From, Call-ID and CSeq headers and the
         * addressee header, adding [toTag] to the latter when it has no tag yet.
         */
        fun response(req: SipMessage, status: Int, reason: String, toTag: String? = null): SipMessage {
            val r = SipMessage("SIP/2.0 $status $reason")
            req.all("Via").forEach { r.headers += "Via" to it }
            req.header("From")?.let { r.headers += "From" to it }
            req.header("To")?.let { to ->
                val tagged = if (toTag != null && tagOf(to) == null && status > 100) "$to;tag=$toTag" else to
                r.headers += "To" to tagged
            }
            r.headers += "Call-ID" to req.callId
            req.header("CSeq")?.let { r.headers += "CSeq" to it }
            return r
        }
    }
}
