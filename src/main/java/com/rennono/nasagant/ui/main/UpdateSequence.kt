/*
 * Drives a self-update by showing a preparing status, downloading and installing on
 * Dispatchers.IO, and then clearing the status and toasting the result.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runUpdate(context: Context, updateBusy: MutableState<String?>) {
    updateBusy.value = "准备中…"
    // The progress callback overwrites updateBusy from the IO context while this call suspends.
    val result = withContext(Dispatchers.IO) { updateDownload(context, updateBusy) }
    updateBusy.value = null
    Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
}
