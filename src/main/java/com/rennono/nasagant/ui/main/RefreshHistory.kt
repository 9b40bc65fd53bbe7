/*
 * Refreshes the bind history asynchronously: the fetch and sort run inside scope.launch, so the
 * caller returns at once and history changes later.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.UniqueCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 重新拉取本机的绑定历史，按绑定时间倒序写入 history。 */
internal fun refreshHistory(
    scope: CoroutineScope,
    context: Context,
    history: MutableState<List<UniqueCode.BindHistoryItem>>,
) {
    scope.launch {
        // Assigned in one step after sorting; if bindHistory throws, history keeps its old value.
        history.value = UniqueCode.bindHistory(context).sortedWith(BoundAtDescendingComparator())
    }
}
