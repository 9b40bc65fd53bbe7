/*
 * Marks one token for deletion by storing it in a shared state holder that other code can observe.
 */
package com.rennono.nasagant.ui.totp

import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.TotpToken

@Suppress("FunctionNaming")
internal class TotpDeleteAction(
    private val token: TotpToken,
    private val deleteToken: MutableState<TotpToken?>,
) : () -> Unit {
    override operator fun invoke() {
        deleteToken.value = token
    }
}
