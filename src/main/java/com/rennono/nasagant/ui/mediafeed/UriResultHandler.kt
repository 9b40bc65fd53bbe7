package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// Holds the captured screen state and forwards the received Uri to handleUriResult.
public final class UriResultHandler(public val context: Context, public val state0: MutableState<*>, public val state1: MutableState<*>, public val state2: MutableState<*>, public val state3: MutableState<*>, public val state4: MutableState<*>) : (Uri?) -> Any? {

    public final override fun invoke(uri: Uri?): Any? {
        // A null uri is forwarded unchanged, with no check here. It goes last, after the five
        // state holders.
        return handleUriResult(this.context, this.state0, this.state1, this.state2, this.state3, this.state4, uri)
    }
}
