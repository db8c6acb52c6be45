package com.obrerio.android.application.port

/** OS-level permission surface. */
interface OsPermissionPort {
    /** Current OS state of [permission]. */
    suspend fun status(permission: String): OsPermissionStatus

    /** Triggers the OS permission dialog for [permission]; returns whether it was granted. */
    suspend fun request(permission: String): Boolean

    /** Opens this app's system settings page; returns whether it was opened. */
    suspend fun openSystemSettings(): Boolean
}
