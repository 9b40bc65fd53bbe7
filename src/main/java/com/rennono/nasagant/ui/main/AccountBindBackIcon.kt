/*
 * Shows a back-arrow icon button that calls onBack when tapped; the function is private, so only
 * this file's code can place it.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 返回按钮：使用 IconButton 默认样式。
 */
@Composable
private fun AccountBindBackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The content description gives screen readers a label, since the icon has no visible
        // text.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
