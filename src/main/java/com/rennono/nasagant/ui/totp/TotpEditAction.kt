/*
 * Starts editing one token by storing it and prefilling the shared label, issuer and algorithm
 * states from its current values.
 */
package com.rennono.nasagant.ui.totp

import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.TotpToken

@Suppress("FunctionNaming")
internal class TotpEditAction(
    private val token: TotpToken,
    private val editToken: MutableState<TotpToken?>,
    private val editLabel: MutableState<String>,
    private val editIssuer: MutableState<String>,
    private val editAlgorithm: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        editToken.value = token
        // Values are copied once, so later edits change only these states, not the token.
        editLabel.value = token.label
        editIssuer.value = token.issuer
        editAlgorithm.value = token.algorithm
    }
}
