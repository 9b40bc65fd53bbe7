/*
 * Renames an offline file or directory to the text currently held in the rename field.
 */
package com.rennono.nasagant.ui.offline

import android.content.Context

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.offline.OfflineFileEntry
import com.rennono.nasagant.offline.OfflineFiles

/**
 * renameText.value is read once when the call starts, and the Boolean from OfflineFiles is
 * returned as is.
 */
suspend fun confirmRenameOk(target: OfflineFileEntry, context: Context, renameText: MutableState<String>): Boolean =
    if (target.isDir) OfflineFiles.renameDir(context, target, renameText.value)
    else OfflineFiles.rename(context, target, renameText.value)
