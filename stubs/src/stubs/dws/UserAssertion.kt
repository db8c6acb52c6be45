package stubs.dws

// Stand-in for the outside servers (tests and the start command only, not part of the app): the
// user assertion that the office account stand-in issues for a signed-in user and the DWS backend
// stand-in verifies, signed with a key the two stand-ins share.

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** `base64url(JSON claims).base64url(HMAC-SHA256)`; the claims are `sub` (user id), `name`, `phone`, `email`, `exp` (epoch s). */
object UserAssertion {
    private const val KEY = "dws-stand-in-shared-assertion-key"

    fun issue(claims: Map<String, Any?>, ttlSeconds: Long = 3600): String {
        val payload = b64(StubJson.stringify(claims + ("exp" to System.currentTimeMillis() / 1000 + ttlSeconds)).toByteArray())
        return payload + "." + b64(sign(payload))
    }

    /** The claims of a well-signed, unexpired assertion; null otherwise. */
    fun verify(assertion: String?): Map<String, Any?>? {
        val parts = assertion?.split('.')?.takeIf { it.size == 2 } ?: return null
        val sig = runCatching { Base64.getUrlDecoder().decode(parts[1]) }.getOrNull() ?: return null
        if (!java.security.MessageDigest.isEqual(sig, sign(parts[0]))) return null
        @Suppress("UNCHECKED_CAST")
        val claims = runCatching { StubJson.parse(String(Base64.getUrlDecoder().decode(parts[0]))) as Map<String, Any?> }
            .getOrNull() ?: return null
        val exp = (claims["exp"] as? Number)?.toLong() ?: return null
        return claims.takeIf { exp > System.currentTimeMillis() / 1000 && it["sub"] != null }
    }

    private fun sign(payload: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(KEY.toByteArray(), "HmacSHA256")) }.doFinal(payload.toByteArray())

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
