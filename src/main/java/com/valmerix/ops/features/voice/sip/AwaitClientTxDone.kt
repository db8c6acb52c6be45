package com.valmerix.ops.features.voice.sip

/**
 * Suspends until done completes; resendUntilDone completes it with null after 32 s.
 */
internal suspend fun awaitClientTxDone(tx: SipPhone.ClientTx): SipMessage? = tx.done.await()
