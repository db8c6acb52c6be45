/*
 * Domain record for a mini-app; only id and name are required.
 */
package com.valmerix.ops.features.miniapps.domain

data class MiniApp(
    val id: String,
    val name: String,
    val description: String? = null,
    val iconUrl: String? = null,
    val category: String? = null,
    val pinned: Boolean = false,
)
