/*
 * Suspend function object that jumps the swipe-to-dismiss state straight back to Settled, without
 * animation, so the card rests unswiped again.
 */
package com.rennono.nasagant.ui.totp

import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionNaming")
internal class TokenCardSnapBackAfterDelete(
    private val dismissState: SwipeToDismissBoxState,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        dismissState.snapTo(SwipeToDismissBoxValue.Settled)
    }
}
