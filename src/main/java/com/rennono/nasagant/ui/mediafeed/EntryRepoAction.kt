package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.MediaFeedRepo
import kotlinx.coroutines.CoroutineScope

// Holds the captured entry, repository and screen state and forwards the call to runEntryRepoAction.
public final class EntryRepoAction(public val entry: MediaEntry, public val state0: MutableState<*>, public val scope: CoroutineScope, public val state1: MutableState<*>, public val state2: MutableState<*>, public val repo: MediaFeedRepo, public val context: Context, public val state3: MutableState<*>) : () -> Any? {

    public final override fun invoke(): Any? {
        // Order follows the constructor, with scope third and repo sixth. The compiler treats the
        // four MutableState<*> arguments as interchangeable, so reordering them compiles silently.
        return runEntryRepoAction(this.entry, this.state0, this.scope, this.state1, this.state2, this.repo, this.context, this.state3)
    }
}
