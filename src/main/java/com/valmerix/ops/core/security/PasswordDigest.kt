/*
 * Hashes a string's UTF-8 bytes with MD5 and returns lowercase hex.
 */
package com.valmerix.ops.core.security

import java.security.MessageDigest

object PasswordDigest {
    /**
     * Each of the 16 digest bytes formats as two hex digits, giving a 32-character string.
     */
    fun md5(input: String): String =
        MessageDigest.getInstance("MD5")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
