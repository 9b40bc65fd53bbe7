/*
 * Deletes an offline entry, choosing the directory or file routine by isDir.
 */
package com.rennono.nasagant.ui.offline

import android.content.Context

import com.rennono.nasagant.offline.OfflineFileEntry
import com.rennono.nasagant.offline.OfflineFiles

/**
 * The Boolean is passed through unchanged from whichever OfflineFiles call ran.
 */
suspend fun confirmDeleteOk(target: OfflineFileEntry, context: Context): Boolean =
    if (target.isDir) OfflineFiles.deleteDir(context, target) else OfflineFiles.delete(context, target)
