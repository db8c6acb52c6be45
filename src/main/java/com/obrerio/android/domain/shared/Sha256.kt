/*
 * Hashes raw bytes, or text encoded as UTF-8, with SHA-256 into a 64-character lowercase hex
 * string.
 */
package com.obrerio.android.domain.shared

import java.security.MessageDigest

/** 计算字节的 SHA-256 摘要，逐字节格式化后拼接成字符串。 */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun sha256Hex(text: String): String = sha256Hex(text.toByteArray(Charsets.UTF_8))
