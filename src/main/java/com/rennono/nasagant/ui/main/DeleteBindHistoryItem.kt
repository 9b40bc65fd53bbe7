/*
 * Deletes one bind history entry through UniqueCode; only on success does it drop the entry from
 * the shown list, rewrite the backup and confirm with a toast, otherwise the list stays unchanged.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.BindBackup
import com.rennono.nasagant.net.UniqueCode

private suspend fun deleteBindHistoryItem(
    context: Context,
    item: UniqueCode.BindHistoryItem,
    history: MutableState<List<UniqueCode.BindHistoryItem>>
) {
    val deleted = UniqueCode.deleteBindHistory(context, item.harmonyUid)
    if (deleted) {
        // Filters by harmonyUid, so every entry sharing that uid is removed; the backup below
        // reads history.value after this reassignment, so it holds the filtered list.
        history.value = history.value.filter { it.harmonyUid != item.harmonyUid }
        // 同步刷新备份文件
        BindBackup.save(context, BindBackup.snapshot(context, history.value))
        Toast.makeText(context, "已删除历史记录", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "删除失败，请检查网络", Toast.LENGTH_SHORT).show()
    }
}
