package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.application.DwsBackendException
import com.obrerio.android.domain.shared.DomainException
import com.obrerio.android.infrastructure.bridge.DwsBridgeException

/**
 * Runs a bridge handler, mapping the backend/domain exceptions that business
 * handlers throw onto [DwsBridgeException] so they reach JS as a structured
 * bridge error. Anything else propagates.
 */
suspend fun <T> withBridgeErrors(f: suspend () -> T): T =
    try {
        f()
    } catch (e: DwsBackendException) {
        // Falls back to the code when the exception has no message, so the bridge error always
        // carries text.
        throw DwsBridgeException(e.code, e.message ?: e.code)
    } catch (e: DomainException) {
        throw DwsBridgeException(e.code, e.message ?: e.code)
    }
