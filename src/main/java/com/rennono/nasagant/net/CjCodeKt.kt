package com.rennono.nasagant.net

import android.content.ClipboardManager
import android.content.Context

/** 读取剪贴板首条文本（失败/为空返回 null） */
fun readClipboardText(context: Context): String? {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    val clip = cm.primaryClip ?: return null
    if (clip.itemCount == 0) return null
    // coerceToText turns non-text items into text. An exception returns null.
    return try { clip.getItemAt(0)?.coerceToText(context)?.toString() } catch (_: Exception) { null }
}
