package com.obrerio.android.application.port

/**
 * Per-(account × app) device-local memory of the user's switch decision for
 * each permission.
 */
interface PermissionDecisionStore {
    /**
     * Keyed by both account and app; a permission absent from the map has no stored decision.
     */
    suspend fun read(accountKey: String, appId: String): Map<String, Boolean>

    suspend fun write(accountKey: String, appId: String, decisions: Map<String, Boolean>)
}
