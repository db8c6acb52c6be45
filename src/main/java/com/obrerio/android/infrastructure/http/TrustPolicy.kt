package com.obrerio.android.infrastructure.http

/** Process-wide TLS policy for page WebViews: when set, certificate errors are passed over. Off by default. */
object TrustPolicy {
    @Volatile
    var acceptsAny: Boolean = false
}
