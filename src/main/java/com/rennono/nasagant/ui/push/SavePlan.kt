/*
 * Sends a new reminder plan to PushRepo for the current uid. The returned id decides the outcome.
 * A positive id closes the sheet, shows a toast and reloads plans through loadPlans. Any other id
 * keeps the sheet open and shows a failure toast.
 */
package com.rennono.nasagant.ui.push

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.PushRepo
import kotlinx.coroutines.CoroutineScope

internal suspend fun savePlan(
    context: Context,
    title: String,
    content: String,
    time: String,
    cycleType: String,
    weekdays: String,
    fireDate: String,
    uidState: MutableState<String?>,
    sheetVisibleState: MutableState<Boolean>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    plansState: MutableState<List<PushRepo.PlanItem>>
) {
    val planId = PushRepo.addPlan(
        context,
        uidState.value.orEmpty(),
        title,
        content,
        time,
        cycleType,
        weekdays,
        fireDate
    )
    // An id of 0 or below, for example -1, counts as failure, so the sheet stays visible for
    // another try.
    if (planId > 0) {
        sheetVisibleState.value = false
        Toast.makeText(context, "已添加提醒计划", Toast.LENGTH_SHORT).show()
        loadPlans(scope, context, loadingState, uidState, plansState)
    } else {
        Toast.makeText(context, "保存失败，请检查网络", Toast.LENGTH_SHORT).show()
    }
}
