/*
 * Signed-in user's identity, with optional avatar, unit and position defaulting to null.
 */
package com.valmerix.ops.features.auth.domain

data class User(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    /** Đơn vị. */
    val unit: String? = null,
    /** Chức vụ. */
    val position: String? = null,
)
