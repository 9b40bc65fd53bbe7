/*
 * Moves an offline entry into targetDir, using the directory routine when isDir is true and the
 * file routine otherwise.
 */
package com.rennono.nasagant.ui.offline

import android.content.Context

import com.rennono.nasagant.offline.OfflineFileEntry
import com.rennono.nasagant.offline.OfflineFiles

/**
 * The returned Boolean is whichever OfflineFiles call ran.
 */
suspend fun moveEntryOk(entry: OfflineFileEntry, context: Context, targetDir: String): Boolean =
    if (entry.isDir) OfflineFiles.moveDir(context, entry, targetDir) else OfflineFiles.move(context, entry, targetDir)
