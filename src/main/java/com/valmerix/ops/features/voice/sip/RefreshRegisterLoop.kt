package com.valmerix.ops.features.voice.sip

/**
 * Runs registerLoop() in the caller's coroutine and returns when it does.
 */
internal suspend fun SipPhone.refreshRegisterLoop() = registerLoop()
