/*
 * Asks the requester for focus and silently swallows any exception it throws.
 */
package com.rennono.nasagant.ui.games

import androidx.compose.ui.focus.FocusRequester

suspend fun requestRootFocus(rootFocus: FocusRequester) {
    try {
        rootFocus.requestFocus()
    } catch (e: Exception) {
    }
}
