package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.ProfileSync

/**
 * Refreshes first, so the nickname and avatar read below come from the latest sync.
 */
suspend fun loadProfileAndAvatar(context: Context, nicknameState: MutableState<String>, avatarBitmapState: MutableState<Bitmap?>) {
    ProfileSync.refresh(context)
    nicknameState.value = ProfileSync.cachedNickname(context)
    avatarBitmapState.value = ProfileSync.loadAvatar(context)
}
