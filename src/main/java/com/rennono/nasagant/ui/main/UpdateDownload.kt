package com.rennono.nasagant.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.net.SelfUpdate

// Progress reaches 100 once the download is done and installation starts.
internal suspend fun updateDownload(context: Context, updateBusy: MutableState<String?>): String =
    SelfUpdate.downloadAndInstall(context) { p ->
        updateBusy.value = if (p >= 100) "安装中…" else "下载中 $p%"
    }
