package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.MediaFeedRepo
import kotlinx.coroutines.CoroutineScope

// Holds the captured screen state and forwards the call to runStateRepoScopeAction.
public final class StateRepoScopeAction(public val state0: MutableState<*>, public val repo: MediaFeedRepo, public val context: Context, public val scope: CoroutineScope, public val state1: MutableState<*>, public val state2: MutableState<*>, public val longState0: MutableLongState, public val state3: MutableState<*>, public val state4: MutableState<*>, public val state5: MutableState<*>, public val state6: MutableState<*>, public val state7: MutableState<*>, public val state8: MutableState<*>) : () -> Any? {

    public final override fun invoke(): Any? {
        // Nine MutableState<*> and one MutableLongState follow constructor order. repo, context
        // and scope differ in type, but a swap among the state holders compiles unnoticed.
        return runStateRepoScopeAction(this.state0, this.repo, this.context, this.scope, this.state1, this.state2, this.longState0, this.state3, this.state4, this.state5, this.state6, this.state7, this.state8)
    }
}
