package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Holds the captured screen state and forwards the call to runStateContextAction.
public final class StateContextAction(public val state0: MutableState<*>, public val context: Context, public val state1: MutableState<*>, public val state2: MutableState<*>, public val state3: MutableState<*>, public val state4: MutableState<*>, public val state5: MutableState<*>, public val state6: MutableState<*>, public val state7: MutableState<*>, public val state8: MutableState<*>, public val intState0: MutableIntState, public val state9: MutableState<*>, public val longState0: MutableLongState) : () -> Any? {

    /**
     * The result of runStateContextAction is returned as Any? without being checked.
     */
    public final override fun invoke(): Any? {
        // Ten MutableState<*> holders go in field order, with intState0 and longState0 placed
        // among them. A swap between two same-typed holders compiles unnoticed.
        return runStateContextAction(this.state0, this.context, this.state1, this.state2, this.state3, this.state4, this.state5, this.state6, this.state7, this.state8, this.intState0, this.state9, this.longState0)
    }
}
