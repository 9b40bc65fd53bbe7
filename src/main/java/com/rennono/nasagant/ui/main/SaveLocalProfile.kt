/*
 * Runs ProfileSync.saveLocalProfile on Dispatchers.IO, so a main-thread caller suspends instead of
 * doing the save itself.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import android.graphics.Bitmap

import com.rennono.nasagant.net.ProfileSync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveLocalProfile(context: Context, newNickname: String, newAvatar: Bitmap?) {
    withContext(Dispatchers.IO) { ProfileSync.saveLocalProfile(context, newNickname, newAvatar) }
}
