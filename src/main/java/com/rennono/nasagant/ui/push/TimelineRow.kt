/*
 * Merges decoded cards and server messages into one row type, so both carry a timeMs value and can
 * share one timeline.
 */
package com.rennono.nasagant.ui.push

import com.rennono.nasagant.net.CjDecodedEntry
import com.rennono.nasagant.net.PushRepo

/** 时间线混合行：CJ 解码卡片 OR 服务端消息。 */
sealed class TimelineRow {
    abstract val timeMs: Long
    data class Card(val entry: CjDecodedEntry) : TimelineRow() { override val timeMs get() = entry.decodedAt }
    /**
     * createdAt is multiplied by 1000 so it matches Card's decodedAt, which is used unscaled. For
     * example, 1500 becomes 1500000.
     */
    data class Message(val item: PushRepo.MessageItem) : TimelineRow() { override val timeMs get() = item.createdAt * 1000 }
}
