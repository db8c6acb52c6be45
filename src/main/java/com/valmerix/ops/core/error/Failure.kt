package com.valmerix.ops.core.error

/** A failed operation, with a message that can be shown to the user. */
sealed interface Failure {
    val message: String

    /** The session is missing or has expired. */
    data class Auth(override val message: String = "Phiên đăng nhập đã hết hạn.") : Failure

    /** The server could not be reached. */
    data class Network(override val message: String = "Không kết nối được máy chủ.") : Failure

    data class Unexpected(override val message: String) : Failure

    /** A mini-app did not open; [code] is the SDK's start-result code. */
    data class MiniApp(override val message: String, val code: Int) : Failure
}
