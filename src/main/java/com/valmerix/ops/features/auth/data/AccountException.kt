package com.valmerix.ops.features.auth.data

/** A failure returned by the account API (an HTTP 400). */
class AccountException(message: String, val code: Int? = null) : Exception(message)
