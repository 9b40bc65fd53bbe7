/*
 * Stores the id as a string under one Prefs key, overwriting any earlier value, even a larger one.
 */
package com.rennono.nasagant.push

import android.content.Context
import com.rennono.nasagant.data.Prefs

/** 推送消息的已读标记。 */
object PushReadMarker {
    /** 记录已看过的最大消息 id。 */
    fun markSeen(context: Context, id: Long) {
        Prefs.set(context, Prefs.KEY_LAST_SEEN_MSG_ID, id.toString())
    }
}
