package com.rennono.nasagant.ui.offline

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** Puts the status bar icon appearance and color back to their saved values when disposed. */
class StatusBarRestoreEffect(
    private val controller: WindowInsetsControllerCompat?,
    private val origLight: Boolean?,
    private val statusWindow: Window?,
    private val origColor: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // Each setting is restored only when both its target and saved value are non-null;
        // otherwise it stays as currently set.
        controller?.let { c ->
            origLight?.let { c.isAppearanceLightStatusBars = it }
        }
        statusWindow?.let { w ->
            origColor?.let { w.statusBarColor = it }
        }
    }
}
