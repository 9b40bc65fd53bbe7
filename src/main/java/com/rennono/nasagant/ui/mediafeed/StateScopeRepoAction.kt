package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.rennono.nasagant.net.MediaFeedRepo
import kotlinx.coroutines.CoroutineScope

// Holds the captured screen state and forwards the call to runStateScopeRepoAction.
public final class StateScopeRepoAction(public val state0: MutableState<*>, public val scope: CoroutineScope, public val state1: MutableState<*>, public val context: Context, public val state2: MutableState<*>, public val state3: MutableState<*>, public val intState0: MutableIntState, public val repo: MediaFeedRepo, public val state4: MutableState<*>, public val state5: MutableState<*>, public val state6: MutableState<*>, public val state7: MutableState<*>, public val state8: MutableState<*>, public val longState0: MutableLongState, public val state9: MutableState<*>, public val state10: MutableState<*>, public val state11: MutableState<*>, public val state12: MutableState<*>, public val state13: MutableState<*>, public val state14: MutableState<*>, public val state15: MutableState<*>, public val state16: MutableState<*>, public val intState1: MutableIntState, public val intState2: MutableIntState, public val state17: MutableState<*>, public val longState1: MutableLongState, public val longState2: MutableLongState, public val longState3: MutableLongState, public val map: SnapshotStateMap<*, *>) : () -> Any? {

    /**
     * Each call forwards again, and the result of runStateScopeRepoAction comes back untyped as
     * Any?.
     */
    public final override fun invoke(): Any? {
        // Field for field this matches ScopeStateRepoAction, except that state0 comes before
        // scope. Their types differ, so the compiler catches that mix-up, but not one among the
        // eighteen MutableState<*> arguments.
        return runStateScopeRepoAction(this.state0, this.scope, this.state1, this.context, this.state2, this.state3, this.intState0, this.repo, this.state4, this.state5, this.state6, this.state7, this.state8, this.longState0, this.state9, this.state10, this.state11, this.state12, this.state13, this.state14, this.state15, this.state16, this.intState1, this.intState2, this.state17, this.longState1, this.longState2, this.longState3, this.map)
    }
}
