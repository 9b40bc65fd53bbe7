package com.rennono.nasagant.ui.settings

import android.content.Context

/**
 * Function object that forwards the stored action, context and four states to runSettingsAction
 * each time it is invoked.
 */
class SettingsScreenActionLambda(
    private val action: () -> Unit,
    private val context: Context,
    private val stateA: androidx.compose.runtime.MutableState<String>,
    private val stateB: androidx.compose.runtime.MutableState<String>,
    private val stateC: androidx.compose.runtime.MutableState<Boolean>,
    private val stateD: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = runSettingsAction(
        action = action,
        context = context,
        stateA = stateA,
        stateB = stateB,
        stateC = stateC,
        stateD = stateD
    )
}
