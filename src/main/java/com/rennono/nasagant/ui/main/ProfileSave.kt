/*
 * Saves an edited profile off the main thread, then reloads the nickname and avatar state from
 * ProfileSync and closes the editor.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.net.ProfileSync

internal suspend fun saveProfile(
    context: Context,
    newNickname: String,
    newAvatar: Bitmap?,
    nickname: MutableState<String>,
    avatar: MutableState<Bitmap?>,
    showProfileEdit: MutableState<Boolean>,
) {
    saveLocalProfile(context, newNickname, newAvatar)
    // The state is read back from ProfileSync rather than copied from the arguments.
    nickname.value = ProfileSync.cachedNickname(context)
    avatar.value = ProfileSync.memoryAvatar(context)
    showProfileEdit.value = false
}
