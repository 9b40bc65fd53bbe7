/*
 * Callback that writes its fixed entry into the shared playing state on every call, so state
 * readers recompose.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.MediaEntry

/** 把 [entry] 设为正在播放的条目。 */
internal class SetPlayingAction(
    private val entry: MediaEntry,
    private val playing: MutableState<MediaEntry?>,
) : () -> Unit {
    override fun invoke() {
        playing.value = entry
    }
}
