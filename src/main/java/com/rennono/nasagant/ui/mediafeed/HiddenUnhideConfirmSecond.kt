package com.rennono.nasagant.ui.mediafeed

import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.MediaEntry

private class HiddenUnhideConfirmSecond(
    private val v: MediaEntry,
    private val unhideConfirmPath: MutableState<String?>
) : () -> Unit {
    /**
     * Same effect as the first confirm handler: records this entry's path.
     */
    override fun invoke() { unhideConfirmPath.value = v.path }
}
