/*
 * Renders one TV grid cell by looking up the entry at the index, flagging it as liked or favorited
 * when its path is in the user data sets, and handing TvVideoCell click actions that target the
 * playing and menu-target states.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.UserData

/** Builds the Tv cell for one index. Remember the row-local click actions keyed by the entry. */
internal class TvMediaFeedItemContent(
    private val items: List<MediaEntry>,
    private val appKeyState: MutableState<String>,
    private val userDataState: MutableState<UserData>,
    private val playingState: MutableState<MediaEntry?>,
    private val menuTargetState: MutableState<MediaEntry?>,
) {
    /** Creates the item content for [index] inside the Tv grid. */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val item = items[index]
        val appKey = appKeyState.value
        // Reading the state's value during composition makes the cell recompose when likes or
        // favorites change.
        val isLiked = item.path in userDataState.value.likes
        val isFavorite = item.path in userDataState.value.favorites
        // Keyed by item, so the action is rebuilt only when the entry at this index changes.
        val onPlay = remember(item) { SetPlayingAction(item, playingState) }
        val onMenu = remember(item) { SetMenuTargetAction(item, menuTargetState) }
        TvVideoCell(
            entry = item,
            appKey = appKey,
            liked = isLiked,
            favorited = isFavorite,
            onClick = onPlay,
            onLongClick = onMenu,
        )
    }
}
