package com.obrerio.android.application.port

/** OS-level state of a permission. */
enum class OsPermissionStatus {
    GRANTED,
    NOT_DETERMINED,
    PERMANENTLY_DENIED,
    /**
     * Kept apart from PERMANENTLY_DENIED so callers can handle the two cases differently.
     */
    RESTRICTED,
}
