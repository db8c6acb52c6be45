package com.obrerio.android.application.port

/** Signals that the storage quota of [limitBytes] was exceeded. */
class StorageQuotaExceeded(val limitBytes: Long) : Exception("Storage quota of $limitBytes bytes exceeded.")
