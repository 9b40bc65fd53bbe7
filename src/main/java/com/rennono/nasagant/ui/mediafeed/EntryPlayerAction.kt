package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.MediaFeedRepo
import kotlinx.coroutines.CoroutineScope

// Holds the captured entry, player and screen state and forwards the call to runEntryPlayerAction.
public final class EntryPlayerAction(public val entry: MediaEntry, public val player: ExoPlayer, public val state0: MutableState<*>, public val context: Context, public val state1: MutableState<*>, public val intState0: MutableIntState, public val scope: CoroutineScope, public val state2: MutableState<*>, public val state3: MutableState<*>, public val repo: MediaFeedRepo, public val state4: MutableState<*>, public val state5: MutableState<*>, public val state6: MutableState<*>) : () -> Any? {

    public final override fun invoke(): Any? {
        // The call acts on the entry and player instances captured at construction. The seven
        // MutableState<*> arguments must keep this order, since the compiler cannot catch a swap
        // between them.
        return runEntryPlayerAction(this.entry, this.player, this.state0, this.context, this.state1, this.intState0, this.scope, this.state2, this.state3, this.repo, this.state4, this.state5, this.state6)
    }
}
