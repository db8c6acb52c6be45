/*
 * Routes an already parsed push action to a mini app, a screen, a URL or the inbox route. handle
 * first marks the message as opened in the background when it has an id. It then routes right
 * away, or, while isReady returns false, keeps the action as pending until a later flushPending
 * call. Mini app opens run in the scope, and Left results go to onFailure.
 */
package com.valmerix.ops.features.notifications.application

import arrow.core.Either
import com.valmerix.ops.core.error.Failure
import com.valmerix.ops.features.miniapps.domain.MiniAppRepository
import com.valmerix.ops.features.notifications.domain.NotificationRepository
import com.obrerio.android.domain.push.PushAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Enruta un [PushAction] ya parseado. Siempre marca la notificación como
 * abierta; si la app todavía no está lista, difiere la acción hasta
 * [flushPending].
 */
class PushRouter(
    private val notifications: NotificationRepository,
    private val miniApps: MiniAppRepository,
    private val isReady: () -> Boolean,
    private val showScreen: (route: String) -> Unit,
    private val openUrl: (String) -> Unit,
    private val inboxRoute: String,
    private val scope: CoroutineScope,
    private val onFailure: (Failure) -> Unit = {},
) {
    // Holds only one deferred action, so a second handle before readiness replaces the first.
    private var pending: PushAction? = null

    fun handle(action: PushAction) {
        action.messageId?.let { id ->
            scope.launch { notifications.markOpened(id) }
        }
        // The open mark has already been launched, so deferred actions are marked too.
        if (!isReady()) {
            pending = action
            return
        }
        route(action)
    }

    fun flushPending() {
        val pendingAction = pending ?: return
        if (!isReady()) return
        // Cleared only after the ready check, so an early flush keeps the action for a later call.
        pending = null
        route(pendingAction)
    }

    private fun route(action: PushAction) {
        when (action) {
            is PushAction.OpenMiniApp -> scope.launch {
                miniApps.open(
                    appId = action.appId,
                    path = action.path,
                    params = action.params,
                ).onLeft(onFailure)
            }
            is PushAction.OpenScreen -> showScreen(action.route)
            is PushAction.OpenUrl -> openUrl(action.url)
            is PushAction.OpenInbox -> showScreen(inboxRoute)
        }
    }
}
