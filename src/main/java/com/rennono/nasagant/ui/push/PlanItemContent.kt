/*
 * Draws one lazy-list row by taking the plan at the given index and showing it as a PlanCard. The
 * card's delete action stores that same plan in deleteTargetState.
 */
package com.rennono.nasagant.ui.push

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.PushRepo

class PlanItemContent(
    private val items: List<PushRepo.PlanItem>,
    private val deleteTargetState: MutableState<PushRepo.PlanItem?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The items list is fixed at construction, so the index must fall within that list.
        val plan = items[index]
        PlanCard(
            plan,
            SelectDeleteTarget(plan, deleteTargetState)
        )
    }
}
