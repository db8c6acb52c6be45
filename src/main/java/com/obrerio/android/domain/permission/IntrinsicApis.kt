package com.obrerio.android.domain.permission

/** Intrinsic (non-permission-gated) APIs always allowed. */
val INTRINSIC_APIS = setOf(
    "nav.back", "nav.pages", "nav.launchInfo", "nav.close", "nav.backToApp",
    "app.children", "page.info", "app.emit", "app.getGlobalData", "app.setGlobalData",
    "app.updateStatus", "app.applyUpdate", "telemetry.log", "auth.logout",
    "permission.get", "permission.request", "permission.openSetting",
    "permission.openSystemSetting",
)
