/*
 * Suspend function object that resets the card's swipe state to Settled instantly, with no
 * animation, so it no longer shows as swiped.
 */
package com.rennono.nasagant.ui.totp

import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionNaming")
internal class TokenCardSnapBackAfterEdit(
    private val dismissState: SwipeToDismissBoxState,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        dismissState.snapTo(SwipeToDismissBoxValue.Settled)
    }
}
