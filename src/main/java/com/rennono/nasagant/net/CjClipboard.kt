package com.rennono.nasagant.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 待处理的剪贴板相关状态：原始片段、是否打开消息页、待填入的下载链接 */
object CjClipboard {
    /**
     * This is a plain field, not Compose state, so setting it triggers no recomposition.
     */
    var pendingDownloadRaw: String? = null
    var pendingOpenMessages by mutableStateOf(false)
    var pendingDownloadLink by mutableStateOf<String?>(null)
}
