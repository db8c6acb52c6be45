package com.valmerix.ops.features.voice.sip

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until completed; rethrows if the deferred failed or was cancelled.
 */
internal suspend fun awaitOpened(opened: CompletableDeferred<Boolean>): Boolean = opened.await()
