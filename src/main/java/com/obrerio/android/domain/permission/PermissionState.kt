package com.obrerio.android.domain.permission

/** Permission state with its wire value (`undecided`/`granted`/`denied`). */
enum class PermissionState(val wire: String) {
    /**
     * Renaming a constant leaves its wire string, the serialized form, unchanged.
     */
    UNDECIDED("undecided"),
    GRANTED("granted"),
    DENIED("denied"),
}
