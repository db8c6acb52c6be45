package com.obrerio.android.device

/** A scanned code and its type. */
data class ScanResult(val result: String, val scanType: String)
