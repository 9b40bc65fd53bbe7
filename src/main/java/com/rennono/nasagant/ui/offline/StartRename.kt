/*
 * Builds the callback that starts renaming an entry.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.offline.OfflineFileEntry

/** 开始重命名：收起行内菜单，记下目标并以原名作为初始文本 */
internal fun StartRename(
    entry: OfflineFileEntry,
    revealedUriState: MutableState<String?>,
    renameTargetState: MutableState<OfflineFileEntry?>,
    renameTextState: MutableState<String>,
): () -> Unit {
    return {
        // Seeding renameTextState with entry.name makes editing start from the current name, e.g.
        // "photo.jpg", not text left from an earlier rename.
        revealedUriState.value = null; renameTargetState.value = entry; renameTextState.value = entry.name
    }
}
