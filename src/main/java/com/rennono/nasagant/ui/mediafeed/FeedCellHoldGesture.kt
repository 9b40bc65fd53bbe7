package com.rennono.nasagant.ui.mediafeed

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

private suspend fun PressGestureScope.feedCellHoldGesture(
    holdFF: MutableState<Boolean>
) {
    // Returns on release or cancel, so the flag is cleared either way.
    tryAwaitRelease()
    holdFF.value = false
}
