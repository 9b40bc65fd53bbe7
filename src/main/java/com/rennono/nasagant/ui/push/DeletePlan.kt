/*
 * Deletes one reminder plan through PushRepo for the current uid, with a null uid passed on as
 * empty text. On success it shows a toast and reloads the list through loadPlans. On failure the
 * list is left unchanged.
 */
package com.rennono.nasagant.ui.push

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.PushRepo
import kotlinx.coroutines.CoroutineScope

internal suspend fun deletePlan(
    context: Context,
    plan: PushRepo.PlanItem,
    uidState: MutableState<String?>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    plansState: MutableState<List<PushRepo.PlanItem>>
) {
    val deleted = PushRepo.deletePlan(context, uidState.value.orEmpty(), plan.id)
    if (deleted) {
        Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
        // The reload goes through loadPlans, so plansState is refreshed from the repository and
        // not edited here.
        loadPlans(scope, context, loadingState, uidState, plansState)
    } else {
        Toast.makeText(context, "删除失败，请检查网络", Toast.LENGTH_SHORT).show()
    }
}
