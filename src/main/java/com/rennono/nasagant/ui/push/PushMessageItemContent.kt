/*
 * Renders one timeline row, choosing a decoded-entry card or a message card by the row's type.
 * Delete taps only store their target in a MutableState and leave the deletion to whatever
 * observes that state. On a message card, the label tap either opens a club page or copies the
 * message. A tap on the card body forwards text to WeChat.
 */
package com.rennono.nasagant.ui.push

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.CjCode
import com.rennono.nasagant.net.CjDecodedEntry
import com.rennono.nasagant.net.CjStore
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.net.UniqueCode
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
fun LazyItemScope.PushMessageItemContent(
    idx: Int,
    rows: List<TimelineRow>,
    context: Context,
    onOpenUrl: (url: String, title: String) -> Unit,
    scope: CoroutineScope,
    flashOn: MutableState<Boolean>,
    flashKey: MutableState<String>,
    deleteTargetEntry: MutableState<CjDecodedEntry?>,
    deleteTargetMsg: MutableState<PushRepo.MessageItem?>,
    flashJob: MutableState<Job?>
) {
    val row = rows[idx]
    when (row) {
        is TimelineRow.Card -> {
                val e = row.entry
                // Shared flash state highlights a card only while the flash is on and the flash
                // key matches this entry's key.
                val highlighted = flashOn.value && flashKey.value == CjStore.entryKey(e)
                CjDecodedCard(
                    entry = e,
                    highlighted = highlighted,
                    onCopy = { copyText(context, e.decoded) },
                    onDelete = { deleteTargetEntry.value = e },
                    onClick = { forwardTextToWeChat(context, e.decoded) }
                )
            }
        is TimelineRow.Message -> {
                val m = row.item
                // A positive reply id marks the message as a club reply, and the label then reads
                // "直达" instead of "复制".
                val isCjCode = clubReplyIdOf(m.message) > 0
                MessageCard(
                    item = m,
                    onDelete = { deleteTargetMsg.value = m },
                    label = if (isCjCode) "直达" else "复制",
                    onLabelClick = {
                        val replyId = clubReplyIdOf(m.message)
                        if (replyId > 0) {
                            val code = UniqueCode.currentCode(context)
                            // The user code is URL-encoded and added only when it is non-empty, so
                            // the URL never carries an empty user parameter.
                            val userParam = if (code.isNotEmpty()) "&user=${URLEncoder.encode(code, "UTF-8")}" else ""
                            onOpenUrl("http://club.example/club/view.php?id=$replyId$userParam", "沙龙互动")
                        } else {
                            // Copying shares the flash job, key and switch, so it can drive the
                            // same highlight used by entry cards.
                            copyMessage(context, scope, flashJob, flashKey, flashOn, m)
                        }
                    },
                    onClick = {
                        val cjText = CjCode.decodeCjCode(m.message)
                        if (cjText.isNotEmpty()) {
                            forwardTextToWeChat(context, cjText)
                        } else if (m.message.contains("宸极")) {
                            forwardTextToWeChat(context, m.message)
                        }
                    }
                )
            }
    }
}
