/*
 * Composable function object that draws a back-arrow icon button and runs onBack when tapped.
 */
package com.rennono.nasagant.ui.totp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Suppress("FunctionNaming")
internal class TotpBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        IconButton(onClick = onBack) {
            // The null content description leaves the arrow without an accessibility label of its
            // own.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
        }
    }
}
