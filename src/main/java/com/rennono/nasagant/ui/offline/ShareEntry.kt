/*
 * Builds the share action for an offline entry's row.
 */
package com.rennono.nasagant.ui.offline

import android.content.Context

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.offline.OfflineFileEntry
import com.rennono.nasagant.offline.OfflineFiles

/** 分享文件：先收起行内菜单 */
internal fun ShareEntry(
    context: Context,
    entry: OfflineFileEntry,
    revealedUriState: MutableState<String?>,
): () -> Unit {
    // The revealed key is cleared before OfflineFiles.share runs, so the row menu is already
    // closed even if sharing throws.
    return { revealedUriState.value = null; OfflineFiles.share(context, entry) }
}
