/*
 * On each media item transition, copies the player's current index into curIdx for Compose
 * readers. It has an effect only once registered on player.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.runtime.MutableIntState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** 播放器切换条目时，把当前条目索引同步到 [curIdx]。 */
internal class MediaIndexListener(
    private val player: ExoPlayer,
    private val curIdx: MutableIntState,
) : Player.Listener {
    override fun onMediaItemTransition(
        mediaItem: MediaItem?,
        reason: Int,
    ) {
        curIdx.intValue = player.currentMediaItemIndex
    }
}
