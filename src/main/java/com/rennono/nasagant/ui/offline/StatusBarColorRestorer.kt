package com.rennono.nasagant.ui.offline

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

// Puts the original status bar color back when the effect leaves the composition.
class StatusBarColorRestorer(private val window: Window?, private val origColor: Int?) : DisposableEffectResult {
    override fun dispose() {
        // If either value is null, nothing is restored and the current color stays.
        if (window != null && origColor != null) window.statusBarColor = origColor
    }
}
