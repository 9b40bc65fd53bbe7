/*
 * Unbinds the account, stores the returned code and then re-reads the bound state to decide the
 * outcome.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.ProfileSync
import com.rennono.nasagant.net.UniqueCode
import kotlinx.coroutines.CoroutineScope

private suspend fun unbindAccount(
    context: Context,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    bound: MutableState<Boolean>,
    scope: CoroutineScope,
    history: MutableState<List<UniqueCode.BindHistoryItem>>
) {
    // busy wraps only the unbind call, so the button shows its in-progress label while it
    // suspends.
    busy.value = true
    code.value = UniqueCode.unbind(context)
    busy.value = false
    // Success is judged by asking isBound afterwards rather than from unbind's return value; if
    // still bound, nothing local is cleared.
    bound.value = UniqueCode.isBound(context)
    // 解绑成功（不再绑定）→ 清本地资料 + 刷新历史列表
    if (!bound.value) {
        ProfileSync.clearProfile(context)
        // scope is used only here, to launch the history refresh.
        refreshHistory(scope, context, history)
        Toast.makeText(context, "已解除绑定，恢复为安卓端独立身份", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "解绑失败，请检查网络后重试", Toast.LENGTH_SHORT).show()
    }
}
