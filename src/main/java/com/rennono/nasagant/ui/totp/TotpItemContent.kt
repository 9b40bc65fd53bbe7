/*
 * Renders one row of the token list by taking the token at the given index, building remembered
 * copy, edit and delete actions for it, and passing them with the current time to TokenCard. Every
 * row writes into the same shared edit and delete states.
 */
package com.rennono.nasagant.ui.totp

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import com.rennono.nasagant.net.TotpToken

@Suppress("FunctionNaming")
internal class TotpItemContent(
    private val items: List<TotpToken>,
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val nowSec: MutableLongState,
    private val editToken: MutableState<TotpToken?>,
    private val editLabel: MutableState<String>,
    private val editIssuer: MutableState<String>,
    private val editAlgorithm: MutableState<String>,
    private val deleteToken: MutableState<TotpToken?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val token = items[index]
        // Reading longValue during composition subscribes this row to the clock, so each tick
        // recomposes it.
        val nowSecValue = nowSec.longValue
        // A new action is built only when token, clipboard or context changes; the clock is passed
        // as state, so ticks need no rebuild.
        val copy = remember(token, clipboard, context) {
            TotpCopyAction(
                token = token,
                clipboard = clipboard,
                context = context,
                nowSec = nowSec,
            )
        }
        // Keyed only on token, so a different edit state object would not replace a remembered
        // action.
        val edit = remember(token) {
            TotpEditAction(
                token = token,
                editToken = editToken,
                editLabel = editLabel,
                editIssuer = editIssuer,
                editAlgorithm = editAlgorithm,
            )
        }
        val delete = remember(token) {
            TotpDeleteAction(
                token = token,
                deleteToken = deleteToken,
            )
        }

        TokenCard(
            token = token,
            nowSec = nowSecValue,
            onCopy = copy,
            onEdit = edit,
            onDelete = delete,
        )
    }
}
