package com.obrerio.android.application.port

import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.identity.AccountInfo
import com.obrerio.android.domain.identity.ContactKind
import com.obrerio.android.domain.identity.MessageTemplateInfo
import com.obrerio.android.domain.permission.PermissionState

/** The consent/permission dialogs shown when a permission is needed. */
interface ConsentPort {
    /** Login consent. */
    suspend fun confirmLogin(app: AppInfo): Boolean

    /** User-profile consent. */
    suspend fun confirmUserProfile(app: AppInfo, account: AccountInfo, reason: String): Boolean

    /**
     * Contact-sharing consent for one [kind], showing the [masked] form rather than the raw
     * contact.
     */
    suspend fun confirmContact(app: AppInfo, kind: ContactKind, masked: String): Boolean

    /** Message-subscribe dialog with per-template switches. Returns consent per template id. */
    suspend fun confirmSubscribe(app: AppInfo, templates: List<MessageTemplateInfo>): Map<String, Boolean>

    /** Explainer shown before the OS permission dialog. */
    suspend fun explainSystemPermission(app: AppInfo, permission: String, reason: String?)

    /**
     * Asked when [permission] is blocked at OS level; the Boolean is the user's answer to this
     * dialog, not the OS state.
     */
    suspend fun systemPermissionBlocked(app: AppInfo, permission: String): Boolean

    /** Alert for a permission that is turned off; false by default. */
    suspend fun permissionTurnedOff(app: AppInfo, permission: String): Boolean = false

    /** Confirm-or-deny a mini-app permission request. TRUE = user allowed. */
    suspend fun confirmPermission(app: AppInfo, permission: String, reason: String?): Boolean

    /** Permission settings: current switches in, user's final switches out. */
    suspend fun permissionSettings(app: AppInfo, current: Map<String, PermissionState>): Map<String, Boolean>?
}
