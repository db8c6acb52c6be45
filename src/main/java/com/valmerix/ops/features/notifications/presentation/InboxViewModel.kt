/*
 * Holds inbox screen state in a StateFlow, loading once at construction and again on each load
 * call. Loading goes through the repository, and a tapped item's action is handed to the router.
 */
package com.valmerix.ops.features.notifications.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.valmerix.ops.core.error.Failure
import com.valmerix.ops.features.notifications.application.PushRouter
import com.valmerix.ops.features.notifications.domain.NotificationRepository
import com.obrerio.android.domain.push.InboxItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Inbox state. Loads through the repository; a tap routes via the push router. */
class InboxViewModel(
    private val repository: NotificationRepository,
    private val router: PushRouter,
) : ViewModel() {

    data class State(
        val loading: Boolean = true,
        val items: List<InboxItem> = emptyList(),
        val failure: Failure? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init { load() }

    fun load() {
        // Loading is raised before the coroutine starts, so observers see it at once, while
        // earlier items and any earlier failure stay visible until the result arrives.
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            // A failure keeps the earlier items and records the failure; a success replaces the
            // whole state, which clears any earlier failure.
            repository.inbox().fold(
                ifLeft = { failure -> _state.update { it.copy(loading = false, failure = failure) } },
                ifRight = { items -> _state.update { State(loading = false, items = items) } },
            )
        }
    }

    /** Tapping an item routes its action through the push router. */
    fun open(item: InboxItem) {
        router.handle(item.action)
    }
}
