package com.valmerix.ops.navigation

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class NavCommands {
    // Kênh lệnh điều hướng có bộ đệm; đầy thì bỏ lệnh cũ nhất.
    private val _routes = MutableSharedFlow<String>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Read-only view; only navigate emits into it.
     */
    val routes: SharedFlow<String> = _routes

    // Kênh thông báo tạm có bộ đệm; đầy thì bỏ tin cũ nhất.
    private val _messages = MutableSharedFlow<String>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val messages: SharedFlow<String> = _messages

    // Cờ gắn kết; chỉ đặt được trong module.
    @Volatile
    var attached: Boolean = false
        internal set

    /**
     * Leading slashes are stripped, so "/inbox" and "inbox" match. With DROP_OLDEST, tryEmit
     * always succeeds.
     */
    fun navigate(route: String) { _routes.tryEmit(route.trimStart('/')) }

    fun message(text: String) { _messages.tryEmit(text) }
}
