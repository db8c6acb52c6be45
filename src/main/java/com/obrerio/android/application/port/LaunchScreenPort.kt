package com.obrerio.android.application.port

import com.obrerio.android.domain.runtime.LaunchInfo

/**
 * The mini-app launch splash. The runtime only asks for a splash to be shown
 * and gets back a [Handle] whose [Handle.hide] drops it; the host owns the
 * actual overlay.
 */
interface LaunchScreenPort {
    /**
     * Shows the splash described by [info] and returns a [Handle] to dismiss it.
     * [onCancel] fires if the user dismisses it themselves.
     */
    fun show(info: LaunchInfo, onCancel: () -> Unit): Handle

    /** Dismisses this one splash. */
    fun interface Handle {
        /**
         * The runtime dismisses the splash through this; a dismissal by the user is reported
         * through onCancel instead.
         */
        fun hide()
    }
}
