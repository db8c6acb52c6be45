package com.obrerio.android.infrastructure.http

/** One HTTP response; header names are lowercased. */
class HttpResponse(val status: Int, val headers: Map<String, String>, val body: ByteArray) {
    /** The body decoded as UTF-8. */
    val text: String get() = String(body, Charsets.UTF_8)
}
