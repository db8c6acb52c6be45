package com.obrerio.android.application.port

import java.io.File

/**
 * A non-blocking background download card opened through
 * [com.obrerio.android.application.port.PageUiPort.backgroundDownload]. The app
 * calls [progress] to move the bar and [finish] to resolve it.
 */
interface BackgroundDownload {
    /** Moves the progress bar to [percent]. */
    fun progress(percent: Int)

    /**
     * Marks the download as completed at [file] (null when it failed); [notify] controls whether the
     * user is told about it. Returns false if the card is no longer live.
     */
    fun finish(file: File?, notify: Boolean): Boolean
}
