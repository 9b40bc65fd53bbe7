package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.rennono.nasagant.net.MediaFeedRepo
import kotlinx.coroutines.CoroutineScope

// Holds the captured screen state and forwards the call to runScopeContextRepoMapAction.
public final class ScopeContextRepoMapAction(public val scope: CoroutineScope, public val state0: MutableState<*>, public val context: Context, public val state1: MutableState<*>, public val state2: MutableState<*>, public val state3: MutableState<*>, public val state4: MutableState<*>, public val state5: MutableState<*>, public val state6: MutableState<*>, public val state7: MutableState<*>, public val state8: MutableState<*>, public val intState0: MutableIntState, public val repo: MediaFeedRepo, public val map: SnapshotStateMap<*, *>, public val state9: MutableState<*>, public val state10: MutableState<*>, public val state11: MutableState<*>, public val state12: MutableState<*>, public val state13: MutableState<*>, public val state14: MutableState<*>, public val state15: MutableState<*>, public val state16: MutableState<*>, public val state17: MutableState<*>, public val state18: MutableState<*>, public val intState1: MutableIntState, public val intState2: MutableIntState, public val state19: MutableState<*>, public val longState0: MutableLongState, public val longState1: MutableLongState, public val longState2: MutableLongState) : () -> Any? {

    /**
     * Every call runs runScopeContextRepoMapAction again; this class keeps no flag or result, so
     * repeated calls are not merged here.
     */
    public final override fun invoke(): Any? {
        // Arguments follow the constructor fields exactly. Most are MutableState<*>, so swapping
        // two still compiles but routes a state to the wrong parameter. The holders themselves are
        // passed, not their current values.
        return runScopeContextRepoMapAction(this.scope, this.state0, this.context, this.state1, this.state2, this.state3, this.state4, this.state5, this.state6, this.state7, this.state8, this.intState0, this.repo, this.map, this.state9, this.state10, this.state11, this.state12, this.state13, this.state14, this.state15, this.state16, this.state17, this.state18, this.intState1, this.intState2, this.state19, this.longState0, this.longState1, this.longState2)
    }
}
