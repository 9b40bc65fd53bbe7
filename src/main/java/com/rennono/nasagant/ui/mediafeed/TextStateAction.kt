package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Holds the captured screen state and forwards the call to runTextStateAction.
public final class TextStateAction(public val text: String, public val state0: MutableState<*>, public val state1: MutableState<*>, public val state2: MutableState<*>, public val state3: MutableState<*>, public val intState0: MutableIntState, public val intState1: MutableIntState, public val longState0: MutableLongState, public val longState1: MutableLongState, public val state4: MutableState<*>, public val state5: MutableState<*>, public val context: Context) : () -> Any? {

    public final override fun invoke(): Any? {
        // Fields pass in constructor order. The MutableState<*> holders share a type, as do the
        // paired int and long states, so swapping two compiles silently.
        return runTextStateAction(this.text, this.state0, this.state1, this.state2, this.state3, this.intState0, this.intState1, this.longState0, this.longState1, this.state4, this.state5, this.context)
    }
}
