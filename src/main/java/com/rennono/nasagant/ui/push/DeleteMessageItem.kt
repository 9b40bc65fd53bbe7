/*
 * Deletes one push message through the repository and removes it from the shown list only when the
 * repository reports success.
 */
package com.rennono.nasagant.ui.push

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.PushRepo

internal suspend fun deleteMessageItem(context: Context, item: PushRepo.MessageItem, uidState: MutableState<String?>, messages: MutableState<List<PushRepo.MessageItem>>) {
    val uid = uidState.value ?: ""
    val ok = PushRepo.deleteMessage(context, uid, item.id)
    if (ok) {
        // A new filtered list is assigned so Compose sees the change, and every item sharing this
        // id is dropped.
        messages.value = messages.value.filter { it.id != item.id }
        Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "删除失败，请检查网络", Toast.LENGTH_SHORT).show()
    }
}
