/*
 * Callback that writes its fixed entry into the shared menuTarget state on every call, so state
 * readers recompose.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.MediaEntry

/** 把 [entry] 设为菜单的目标条目。 */
internal class SetMenuTargetAction(
    private val entry: MediaEntry,
    private val menuTarget: MutableState<MediaEntry?>,
) : () -> Unit {
    override fun invoke() {
        menuTarget.value = entry
    }
}
