/*
 * Creates a directory named by the new-directory text inside the current directory.
 */
package com.rennono.nasagant.ui.offline

import android.content.Context

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.offline.OfflineFiles

/**
 * Both states are read when the call starts; the Boolean comes straight from createDir.
 */
suspend fun createDirOk(context: Context, newDirText: MutableState<String>, currentDir: MutableState<String>): Boolean =
    OfflineFiles.createDir(context, newDirText.value, currentDir.value)
