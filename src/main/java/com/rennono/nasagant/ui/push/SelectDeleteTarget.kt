/*
 * A no-argument click callback that marks its plan as the pending delete target by writing it into
 * deleteTargetState.
 */
package com.rennono.nasagant.ui.push

import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.PushRepo

internal class SelectDeleteTarget(
    private val plan: PushRepo.PlanItem,
    private val deleteTargetState: MutableState<PushRepo.PlanItem?>
) : () -> Unit {
    override fun invoke() {
        deleteTargetState.value = plan
    }
}
