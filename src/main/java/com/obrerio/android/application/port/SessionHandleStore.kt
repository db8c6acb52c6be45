package com.obrerio.android.application.port

/** Per-(account × app) holder of the session handle. */
interface SessionHandleStore {
    /**
     * Null when no handle is stored for this account and app.
     */
    suspend fun read(accountKey: String, appId: String): String?

    suspend fun write(accountKey: String, appId: String, handle: String)

    suspend fun delete(accountKey: String, appId: String)
}
