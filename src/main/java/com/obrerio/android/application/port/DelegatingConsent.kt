/*
 * Forwards every ConsentPort call to whichever ConsentPort the supplied lambda returns at that
 * moment. Arguments pass through unchanged, and the target's result comes back as is. The lambda
 * runs on each call, so the consent UI behind it can be replaced without rebuilding anything that
 * holds this object. Each method resolves its target on its own, so two calls may reach different
 * implementations.
 */
package com.obrerio.android.application.port

import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.identity.AccountInfo
import com.obrerio.android.domain.identity.ContactKind
import com.obrerio.android.domain.identity.MessageTemplateInfo
import com.obrerio.android.domain.permission.PermissionState

/**
 * Delegating [ConsentPort]: always forwards to `target()`, re-derived at
 * EACH call.
 */
class DelegatingConsent(
    private val target: () -> ConsentPort,
) : ConsentPort {
    override suspend fun confirmLogin(app: AppInfo): Boolean = target().confirmLogin(app)

    override suspend fun confirmUserProfile(
        app: AppInfo,
        account: AccountInfo,
        reason: String,
    ): Boolean = target().confirmUserProfile(app, account, reason)

    override suspend fun confirmContact(app: AppInfo, kind: ContactKind, masked: String): Boolean =
        target().confirmContact(app, kind, masked)

    override suspend fun confirmSubscribe(
        app: AppInfo,
        templates: List<MessageTemplateInfo>,
    ): Map<String, Boolean> = target().confirmSubscribe(app, templates)

    /**
     * The target is resolved once, when the call starts, so replacing it while this call is
     * suspended does not redirect the call.
     */
    override suspend fun explainSystemPermission(app: AppInfo, permission: String, reason: String?) {
        target().explainSystemPermission(app, permission, reason)
    }

    override suspend fun systemPermissionBlocked(app: AppInfo, permission: String): Boolean =
        target().systemPermissionBlocked(app, permission)

    /**
     * Overridden so the target's own answer is used; inheriting the interface default would always
     * give false.
     */
    override suspend fun permissionTurnedOff(app: AppInfo, permission: String): Boolean =
        target().permissionTurnedOff(app, permission)

    override suspend fun confirmPermission(app: AppInfo, permission: String, reason: String?): Boolean =
        target().confirmPermission(app, permission, reason)

    override suspend fun permissionSettings(
        app: AppInfo,
        current: Map<String, PermissionState>,
    ): Map<String, Boolean>? = target().permissionSettings(app, current)
}
