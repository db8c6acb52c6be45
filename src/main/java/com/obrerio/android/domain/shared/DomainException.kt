package com.obrerio.android.domain.shared

/** A rule of the runtime was broken: [code] is the stable error code that reaches callers and pages. */
open class DomainException(
    val code: String,
    message: String,
) : RuntimeException(message)
