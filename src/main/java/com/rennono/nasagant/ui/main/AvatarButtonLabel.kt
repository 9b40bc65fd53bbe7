/*
 * Builds the avatar button's label as a composable RowScope invoke operator, choosing between two
 * texts.
 */
package com.rennono.nasagant.ui.main

import android.graphics.Bitmap

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AvatarButtonLabel(
    private val initialAvatar: Bitmap?,
    private val picked: MutableState<Bitmap?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The first text appears only while both bitmaps are null, and reading picked.value here
        // makes the label recompose after a pick.
        Text(if (picked.value == null && initialAvatar == null) "选择头像" else "更换头像")
    }
}
