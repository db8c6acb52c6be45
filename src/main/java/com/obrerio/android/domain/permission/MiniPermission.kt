package com.obrerio.android.domain.permission

/**
 * The mini-app capability permission model: the capability permission values and the
 * gated APIs they unlock.
 */
object MiniPermission {
    const val CAMERA = "camera"
    const val ALBUM = "album"
    const val LOCATION = "location"

    /** All capability permissions, in a stable order. */
    val ALL = listOf(CAMERA, ALBUM, LOCATION)

    /** The gated APIs each permission unlocks. */
    val APIS: Map<String, List<String>> = mapOf(
        CAMERA to listOf("files.pick", "files.choose", "device.scan"),
        ALBUM to listOf("files.pick", "files.choose", "files.saveToAlbum"),
        LOCATION to listOf("location.get", "location.watch"),
    )

    /** The capability permissions that unlock at least one API under this grant set. */
    fun usableWith(permissions: List<String>): List<String> {
        val grants = GrantSet(permissions)
        // An API can sit under several permissions, so a `files.*` grant makes both CAMERA and
        // ALBUM usable. getValue cannot throw, since every ALL entry has an APIS key.
        return ALL.filter { p -> APIS.getValue(p).any { grants.allows(it) } }
    }
}
