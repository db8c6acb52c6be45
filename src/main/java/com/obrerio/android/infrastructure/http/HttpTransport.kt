package com.obrerio.android.infrastructure.http

/** Blocking HTTP seam; throws IOException (or SocketTimeoutException) when the exchange fails. */
interface HttpTransport {
    fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse
}
