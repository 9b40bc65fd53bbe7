package com.rennono.nasagant.ui.mediafeed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.MediaEntry

// Holds the captured entry and screen state and forwards the call to runEntryStateAction.
public final class EntryStateAction(public val entry: MediaEntry, public val state0: MutableState<*>, public val state1: MutableState<*>, public val state2: MutableState<*>, public val state3: MutableState<*>, public val state4: MutableState<*>, public val state5: MutableState<*>, public val intState0: MutableIntState, public val state6: MutableState<*>) : () -> Any? {

    public final override fun invoke(): Any? {
        // Six MutableState<*> come before intState0 and state6 follows it. Keep this order, since
        // swapping any two holders compiles but misroutes state.
        return runEntryStateAction(this.entry, this.state0, this.state1, this.state2, this.state3, this.state4, this.state5, this.intState0, this.state6)
    }
}
