package com.obrerio.android.domain.distribution

/** 分发层业务异常（带业务错误码）。 */
class PackageException(val code: Int, message: String) : Exception(message)
