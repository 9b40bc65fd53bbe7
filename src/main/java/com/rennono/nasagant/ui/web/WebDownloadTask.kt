package com.rennono.nasagant.ui.web

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * One browser download. Progress and status are observable state.
 * [status]: 0 = running, 1 = done, 2 = failed.
 */
class WebDownloadTask(val url: String, val fileName: String) {
    /** Running 0–100, or -1 when unknown. */
    var progress by mutableIntStateOf(-1)
    /**
     * Starts at 0 because a task counts as running once created.
     */
    var status by mutableIntStateOf(0)
}
