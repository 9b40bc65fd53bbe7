package com.rennono.nasagant.ui.mediafeed

import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.MediaEntry

private class HiddenUnhideConfirmFirst(
    private val v: MediaEntry,
    private val unhideConfirmPath: MutableState<String?>
) : () -> Unit {
    /**
     * Stores which entry's path awaits confirmation; the entry itself is not changed.
     */
    override fun invoke() { unhideConfirmPath.value = v.path }
}
