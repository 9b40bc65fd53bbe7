/*
 * Draws the body of the push-message screen from a timeline list and a set of MutableState holders
 * that the caller owns. It shows a spinner while loading, otherwise a lazy list of decoded-card
 * and message rows, otherwise an empty or unbound notice. A push API button is added below for
 * bound users. Most state holders are only passed on to each row, while apiDialogVisible is
 * written here, so the caller observes these holders to react to taps.
 */
package com.rennono.nasagant.ui.push

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.net.CjDecodedEntry
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.ui.theme.cardBg
import com.rennono.nasagant.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 推送消息界面的主要内容区（loading / 时间线 / 空态 / API按钮）。
 */
class PushMessageContent(
    private val timeline: List<TimelineRow>,
    private val context: Context,
    private val onOpenClub: (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val flashOn: MutableState<Boolean>,
    private val flashKey: MutableState<String>,
    private val deleteEntryTarget: MutableState<CjDecodedEntry?>,
    private val deleteTarget: MutableState<PushRepo.MessageItem?>,
    private val flashJob: MutableState<Job?>,
    private val uid: MutableState<String?>,
    private val apiDialogVisible: MutableState<Boolean>,
) {
    /**
     * Called like a composable function with the scaffold's padding. Recomposition follows
     * loading.value and uid.value because they are read here. The timeline is a plain list fixed
     * at construction, so showing new rows needs a new instance.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {

        // The children use weight(1f) to take the height left over in this Column, which keeps the
        // optional API button pinned at the bottom under the list or notice.
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // 消息列表 或 空状态
            when {
                // Loading is checked first, so a non-empty timeline stays hidden behind the
                // spinner until loading becomes false.
                loading.value -> {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 80.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) { CircularProgressIndicator() }
                }
                // The list is built only when the timeline has rows. An empty timeline with
                // loading false falls through to the notices below.
                timeline.isNotEmpty() -> {
                    // 时间轴：解析结果卡片与推送消息逐行排列，key 按行类型区分
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keys must not repeat anywhere in the list. The c_ and m_ prefixes stop a
                        // card key from colliding with a message key. A card key joins raw,
                        // decoded and decodedAt, so two cards that differ in any one of these get
                        // separate slots. Each item receives the whole list plus its index instead
                        // of a single row.
                        items(
                            count = timeline.size,
                            key = { i ->
                                when (val row = timeline[i]) {
                                    is TimelineRow.Card -> "c_${row.entry.raw}_${row.entry.decoded}_${row.entry.decodedAt}"
                                    is TimelineRow.Message -> "m_${row.item.id}"
                                }
                            },
                        ) { i ->
                            PushMessageItemContent(
                                rows = timeline,
                                idx = i,
                                context = context,
                                onOpenUrl = onOpenClub,
                                scope = scope,
                                flashOn = flashOn,
                                flashKey = flashKey,
                                deleteTargetEntry = deleteEntryTarget,
                                deleteTargetMsg = deleteTarget,
                                flashJob = flashJob,
                            )
                        }
                    }
                }
                else -> {
                    // 空 / 未绑定状态
                    if (uid.value?.isNotEmpty() == true) {
                        // 已绑定但无消息
                        Column(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Reached when uid is a non-empty string and the timeline is empty.
                            // This is the bound account with nothing to show.
                            Text("暂无推送消息", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
                            Spacer(Modifier.height(6.dp))
                            Text("近期没有推送消息哦~", color = textSecondary, fontSize = 12.sp)
                        }
                    } else {
                        // 未绑定或获取失败
                        Column(
                            modifier = Modifier
                                .fillMaxWidth().weight(1f)
                                .padding(start = 32.dp, end = 32.dp, top = 100.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Both texts pick their wording from uid. Null means the account info
                            // could not be fetched, so the retry message appears. An empty string
                            // means the info was fetched but no account is bound, so the binding
                            // prompt appears. For example, uid = "" gives the binding text here
                            // and the sync explanation below.
                            Text(
                                when (uid.value) {
                                    null -> "账号信息获取失败，请检查网络后重试"
                                    else -> "绑定鸿蒙账号后可查看推送消息"
                                },
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            // A small gap separates the headline from the secondary hint line.
                            Spacer(Modifier.height(8.dp))
                            Text(
                                when (uid.value) {
                                    // Null again selects the retry hint, matching the headline
                                    // above.
                                    null -> "稍后再试"
                                    else -> "消息与鸿蒙端「推送消息」同步。请到「我的-账号绑定」完成绑定"
                                },
                                color = textSecondary,
                                fontSize = 12.sp,
                                lineHeight = 19.sp,
                            )
                        }
                    }
                }
            }

            // "推送API" 按钮 —— 仅已绑定时显示
            if (uid.value?.isNotEmpty() == true) {
                // A click only sets apiDialogVisible to true. Whatever reads that state must show
                // the dialog and reset the flag. Background and clickable come before padding, so
                // both the rounded fill and the click area cover the padded text.
                Text(
                    "推送API",
                    color = textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .background(cardBg, RoundedCornerShape(14.dp))
                        .clickable { apiDialogVisible.value = true }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                )
                // Bottom spacing keeps the button off the screen edge. It is added only together
                // with the button.
                Spacer(Modifier.height(14.dp))
            }
        }
    }
}
