/*
 * Builds the Authorization value for a SIP Digest (MD5) challenge. authorize splits the challenge
 * into lowercased parameters with params, hashes user:realm:password and method:uri, and then uses
 * the qop=auth form with a fixed nonce count and a cnonce from SipMessage.token(8) when the
 * challenge offers auth, or the older nonce-only form when it does not. It returns null for a
 * non-Digest scheme, a missing nonce or any algorithm other than MD5.
 */
package com.valmerix.ops.features.voice.sip

import java.security.MessageDigest

/**
 * 拿到 401 / 407 的挑战，算出下一次请求要带上的 Authorization。
 * 没有 qop 时退回不带 cnonce 的算法。
 */
object SipDigest {

    /** 返回 Authorization 头的取值；不是 Digest、缺 nonce 或算法不认时返回 null */
    fun authorize(challenge: String, method: String, uri: String, user: String, password: String): String? {
        if (!challenge.trim().startsWith("Digest", ignoreCase = true)) return null
        val params = params(challenge.trim().substring("Digest".length))
        // A missing realm becomes an empty string in both the hash and the header.
        val realm = params["realm"].orEmpty()
        val nonce = params["nonce"] ?: return null
        val algorithm = params["algorithm"]
        if (algorithm != null && !algorithm.equals("MD5", ignoreCase = true)) return null
        // "auth,auth-int" gives "auth", while "auth-int" alone gives null and so falls back to the
        // form without a cnonce.
        val qop = params["qop"]
            ?.split(',')
            ?.map { it.trim() }
            ?.firstOrNull { it.equals("auth", ignoreCase = true) }

        val ha1 = md5("$user:$realm:$password")
        val ha2 = md5("$method:$uri")
        val sb = StringBuilder()
            .append("Digest ")
            .append("username=\"$user\", ")
            .append("realm=\"$realm\", ")
            .append("nonce=\"$nonce\", ")
            .append("uri=\"$uri\"")
        val response = if (qop != null) {
            val cnonce = SipMessage.token(8)
            // The nonce count is always 00000001, and the same value appears in the header and in
            // the hash below.
            sb.append(", qop=").append(qop).append(", nc=00000001, cnonce=\"$cnonce\"")
            md5("$ha1:$nonce" + ":00000001:" + "$cnonce:$qop:$ha2")
        } else {
            md5("$ha1:$nonce:$ha2")
        }
        sb.append(", response=\"$response\", algorithm=MD5")
        // The opaque value is sent back unchanged, and only if the challenge had one.
        params["opaque"]?.let { sb.append(", opaque=\"$it\"") }
        return sb.toString()
    }

    private fun params(text: String): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        // Each match is key=value, where the value is either quoted (quotes removed) or a bare
        // token that ends at whitespace or a comma; a repeated key overwrites the earlier one.
        val regex = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^\s,]+))""")
        for (match in regex.findAll(text)) {
            val key = match.groupValues[1].lowercase()
            result[key] = match.groups[3]?.value ?: match.groupValues[2]
        }
        return result
    }

    private fun md5(s: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        // This gives lowercase hex at two characters per byte, so always 32 characters.
        return digest.joinToString("") { String.format("%02x", it) }
    }
}
