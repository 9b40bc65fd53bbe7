/*
 * Shows one newest-first timeline that merges the account's push messages from the server with the
 * decoded entries held in CjStore, and lets the user copy, forward or delete either kind. On first
 * composition the screen loads the account uid and its messages, marks the highest message id as
 * read, and asks CjStore to sync. Whenever the store's entry list changes, its top entry blinks
 * unless its key is already marked flashed. The screen creates the flash key, blink phase and
 * blink job as shared MutableState holders and passes them down, so startFlash and copyMessage
 * drive the same highlight. Deletions first go through confirmation dialogs, driven by nullable
 * target state.
 */
package com.rennono.nasagant.ui.push

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.net.CjCode
import com.rennono.nasagant.net.CjDecodedEntry
import com.rennono.nasagant.net.CjStore
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.push.PushReadMarker
import com.rennono.nasagant.ui.common.AppTopBar
import com.rennono.nasagant.ui.theme.brandBlue
import com.rennono.nasagant.ui.theme.cardBg
import com.rennono.nasagant.ui.theme.isAppDarkTheme
import com.rennono.nasagant.ui.theme.textSecondary
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both sources are mapped to rows and ordered by each row's timeMs, largest first. The sort is
 * stable, so when a card and a message have equal times, the card stays ahead. Two empty inputs
 * give an empty list.
 */
private fun buildTimeline(
    entries: List<CjDecodedEntry>,
    items: List<PushRepo.MessageItem>,
): List<TimelineRow> =
    (entries.map { TimelineRow.Card(it) } + items.map { TimelineRow.Message(it) })
        .sortedByDescending { it.timeMs }

@Composable
fun PushMessageScreen(
    onBack: () -> Unit,
    onOpenClub: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The holder objects are kept alongside the delegated vars so code outside this composable can
    // read and write the same values; deleteMessageItem is handed uidState and messagesState.
    val uidState = remember { mutableStateOf<String?>(null) }
    var uid by uidState
    val messagesState = remember { mutableStateOf<List<PushRepo.MessageItem>>(emptyList()) }
    var messages by messagesState
    // This starts true so the spinner shows until the first load finishes, instead of the login
    // prompt appearing while uid is still null.
    var loading by remember { mutableStateOf(true) }
    var apiDialog by remember { mutableStateOf(false) }
    val deleteTargetState = remember { mutableStateOf<PushRepo.MessageItem?>(null) }
    var deleteTarget by deleteTargetState
    val deleteEntryTargetState = remember { mutableStateOf<CjDecodedEntry?>(null) }
    var deleteEntryTarget by deleteEntryTargetState
    // flashKey names the card being highlighted and is reset to an empty string when the blink
    // ends. flashOn is the current blink phase. flashJob holds the running blink loop so a newer
    // blink can cancel it.
    val flashKey = remember { mutableStateOf("") }
    val flashOn = remember { mutableStateOf(false) }
    val flashJob = remember { mutableStateOf<Job?>(null) }

    // Runs on the composition scope. When the fetched uid is empty, the message request is skipped
    // and the list is cleared, which leads to the login prompt. When the list is empty, no id is
    // marked as read.
    fun load() {
        scope.launch {
            loading = true
            val fetchedUid = PushRepo.accountUid(context)
            uid = fetchedUid
            messages = if (fetchedUid.isEmpty()) emptyList() else {
                PushRepo.listMessages(context, fetchedUid)
            }
            // 进入推送消息页视为已读：记录当前最大的消息 id
            messages.maxOfOrNull { it.id }?.let { PushReadMarker.markSeen(context, it) }
            loading = false
        }
    }

    // The Unit key makes this run once per entry into composition. load() only launches a
    // coroutine and returns at once, so syncFromCloud runs alongside the message fetch, not after
    // it.
    LaunchedEffect(Unit) {
        load()
        CjStore.syncFromCloud(context)
    }

    val entries = CjStore.entries
    // The effect restarts whenever the entries value differs from the last composition, and it
    // re-reads the store for the latest list. Only the first entry is checked against flashedKey,
    // so an entry that copyMessage or the delete dialog has already marked is not blinked a second
    // time.
    LaunchedEffect(entries) {
        val current = CjStore.entries
        if (current.isNotEmpty()) {
            val key = CjStore.entryKey(current[0])
            if (key != CjStore.flashedKey) {
                startFlash(scope, flashJob, flashKey, flashOn, key)
            }
        }
    }

    // The merged list is rebuilt only when the entry list or the message list changes, not on
    // every blink recomposition.
    val timeline = remember(CjStore.entries, messages) { buildTimeline(CjStore.entries, messages) }

    Scaffold(
        topBar = {
            AppTopBar(
                title = "推送消息",
                onBack = onBack,
            )
        },
    ) { padding ->
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = brandBlue) }
        } else if (uid.isNullOrEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("请先登录并绑定账号", color = Color(0xFF9AA3AD), fontSize = 14.sp)
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                // A card's key combines its decoded text and decode time, and a message's key is
                // its server id. The "c-" and "m-" prefixes keep a card key from equalling a
                // message key when the underlying values happen to match.
                items(
                    count = timeline.size,
                    key = ItemKeyAt({ row ->
                        when (row) {
                            is TimelineRow.Card -> "c-${row.entry.decoded}-${row.entry.decodedAt}"
                            is TimelineRow.Message -> "m-${row.item.id}"
                        }
                    }, timeline)
                ) { i ->
                    PushMessageItemContent(i, timeline, context, onOpenClub, scope,
                        flashOn, flashKey, deleteEntryTargetState, deleteTargetState, flashJob)
                }
                // The footer is a separate item after all timeline rows, so it always sits at the
                // bottom of the list.
                item {
                    Column(Modifier.padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("仅显示最新 50 条消息，如未接收到消息请刷新",
                            color = textSecondary, fontSize = 12.sp)
                        Text("查看 API", modifier = Modifier.padding(top = 2.dp)
                            .clickable { apiDialog = true }
                            .padding(8.dp),
                            color = brandBlue, fontSize = 13.sp)
                    }
                }
            }
        }
    }

    if (apiDialog) {
        // The code is read each time the dialog composes, and the copied address embeds it
        // together with a placeholder message parameter.
        val code = UniqueCode.currentCode(context)
        val url = "https://push.example/hw_auth/pushself.php?code=$code&message=消息内容"
        AlertDialog(
            onDismissRequest = { apiDialog = false },
            title = { },
            text = {
                Text("调用以下地址可把消息推送到本账号设备，可用于青龙、宝塔面板等任务提醒：\n\n$url\n\n说明：地址中的码即身份码（鸿蒙端个人信息页可修改），绑定账号，卸载重装应用不变；请勿滥用，日均消息超出50条将限制使用。", fontSize = 13.sp, lineHeight = 20.sp)
            },
            confirmButton = { TextButton({ apiDialog = false; copyText(context, url) }) { Text("复制") } },
            dismissButton = { TextButton({ apiDialog = false }) { Text("关闭") } },
        )
    }

    deleteTarget?.let { item ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { },
            text = { Text("确定删除这条消息吗？", fontSize = 14.sp) },
            confirmButton = {
                TextButton({
                    deleteTarget = null
                    // The dialog closes at once; the item leaves the list only when the server
                    // delete succeeds.
                    scope.launch {
                        // The helper receives the state holders rather than their current values,
                        // so it can update uid and messages after the coroutine finishes.
                        deleteMessageItem(context, item, uidState, messagesState)
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton({ deleteTarget = null }) { Text("取消") } },
        )
    }

    deleteEntryTarget?.let { entry ->
        AlertDialog(
            onDismissRequest = { deleteEntryTarget = null },
            title = { },
            text = { Text("确定删除这条宸极验证码记录吗？", fontSize = 14.sp) },
            confirmButton = {
                TextButton({
                    deleteEntryTarget = null
                    // Removing the entry changes CjStore.entries, which restarts the entries
                    // effect.
                    CjStore.remove(entry)
                    // The entry that is now on top is marked flashed first, so the restarted
                    // effect does not blink a card that only moved up.
                    CjStore.entries.firstOrNull()?.let { CjStore.markFlashed(CjStore.entryKey(it)) }
                    Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                }) { Text("删除") }
            },
            dismissButton = { TextButton({ deleteEntryTarget = null }) { Text("取消") } },
        )
    }
}

// Cancelling the previous job keeps two loops from toggling flashOn at once. The key is marked
// flashed before the animation starts, so the entries effect will not start it again for the
// same key. Seven toggles at 300 ms take 2.1 s, and an odd count from true already ends on false.
// The reset afterwards also clears flashKey so no card stays highlighted.
private fun startFlash(
    scope: CoroutineScope,
    flashJob: MutableState<Job?>,
    flashKey: MutableState<String>,
    flashOn: MutableState<Boolean>,
    key: String,
) {
    // 新闪烁开始前，停掉上一个仍在运行的
    flashJob.value?.cancel()
    CjStore.markFlashed(key)
    flashKey.value = key
    flashOn.value = true
    flashJob.value = scope.launch {
        repeat(7) {
            delay(300)
            flashOn.value = !flashOn.value
        }
        flashOn.value = false
        flashKey.value = ""
    }
}

/**
 * Handles three cases in order, and each early return makes sure the text is copied only once. If
 * decodeCjEntry succeeds, the original message is copied, the decoded entry is stored, and the
 * store's first entry blinks. If decoding fails but the text contains the marker word, a fallback
 * entry is stored instead. Otherwise the text is copied with the default toast and nothing is
 * stored.
 */
internal fun copyMessage(
    context: Context,
    scope: CoroutineScope,
    flashJob: MutableState<Job?>,
    flashKey: MutableState<String>,
    flashOn: MutableState<Boolean>,
    item: PushRepo.MessageItem,
) {
    val decoded = CjCode.decodeCjEntry(item.message)
    if (decoded != null) {
        copyText(context, item.message, "已复制并解码")
        CjStore.add(decoded)
        CjStore.entries.firstOrNull()?.let {
            startFlash(scope, flashJob, flashKey, flashOn, CjStore.entryKey(it))
        }
        return
    }
    // For example, a message containing "宸极" that decodeCjEntry rejects is stored as
    // CjDecodedEntry(message, message). Its card then shows the original text in both the raw line
    // and the decoded line.
    if (item.message.contains("宸极")) {
        copyText(context, item.message, "已复制并解码")
        // 无法解析，原文存为占位记录
        CjStore.add(CjDecodedEntry(item.message, item.message))
        CjStore.entries.firstOrNull()?.let {
            startFlash(scope, flashJob, flashKey, flashOn, CjStore.entryKey(it))
        }
        return
    }
    copyText(context, item.message)
}

/**
 * The whole row calls onClick, while the copy pill and the delete label have their own clickables.
 * The inner clickables take their own taps, so those taps do not also fire onClick. When
 * highlighted is true, the card background switches to a highlight colour chosen for the current
 * theme; otherwise it uses cardBg.
 */
@Composable
internal fun CjDecodedCard(
    entry: CjDecodedEntry,
    highlighted: Boolean,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onClick: () -> Unit,
) {
    val dark = isAppDarkTheme()
    val bg = if (highlighted) Color(if (dark) 0xFF4D3F14 else 0xFFFFF1B8) else cardBg
    val detailColor = Color(if (dark) 0xFFE6E6E6 else 0xE6000000)
    val subColor = if (dark) Color(0xFF999999) else Color(0x66000000)
    Row(
        Modifier.fillMaxWidth()
            .background(bg, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The header is held to one line with an ellipsis, so a long raw value cannot push the
            // decoded text down.
            Text("宸极验证码 ${entry.raw} 点击转发微信",
                color = subColor, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            Text(entry.decoded, color = detailColor,
                fontSize = 16.sp, fontWeight = FontWeight.Medium,
                lineHeight = 22.sp)
            Spacer(Modifier.height(6.dp))
            Text(formatTimeText(entry.decodedAt), color = subColor, fontSize = 12.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text("复制",
                modifier = Modifier
                    .background(if (dark) Color(0xFF2C2C2C) else Color(0xFFF1F3F5), RoundedCornerShape(16.dp))
                    .clickable(onClick = onCopy)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = brandBlue, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            Text("删除",
                modifier = Modifier.clickable(onClick = onDelete)
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                color = Color(0xFFE84026), fontSize = 13.sp)
        }
    }
}

/**
 * The caller supplies both the pill's label and its action, so the same card can offer different
 * actions per message. The message text is clipped at four lines.
 */
@Composable
internal fun MessageCard(item: PushRepo.MessageItem, onDelete: () -> Unit, label: String, onLabelClick: () -> Unit, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(cardBg, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        Text(item.message, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp,
            fontWeight = FontWeight.Medium, lineHeight = 22.sp,
            maxLines = 4, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // createdAt is multiplied by 1000 because formatTimeText expects milliseconds; a
            // createdAt of 90 becomes 90,000 ms.
            Text(formatTimeText(item.createdAt * 1000), modifier = Modifier.weight(1f),
                color = textSecondary, fontSize = 12.sp)
            Text(label,
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .clickable(onClick = onLabelClick)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = brandBlue, fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            Text("删除",
                modifier = Modifier.clickable(onClick = onDelete)
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                color = Color(0xFFE84026), fontSize = 13.sp)
        }
    }
}

/** 从「论坛新回复/论坛新帖子」推送消息中解析出 id，解析失败返回 -1。 */
internal fun clubReplyIdOf(message: String): Int =
    Regex("论坛新(回复|帖子)[：:]id[：:](\\d+)").find(message)?.groupValues?.get(2)?.toIntOrNull() ?: -1

/**
 * Compares calendar days in the device's default time zone. The same day as now gives "今天 HH:mm",
 * the previous day gives "昨天 HH:mm", and any other day gives month and day with no year. Calendar
 * months are zero-based, hence the +1: MONTH 0, day 5, 09:07 becomes "1月5日 09:07". A time later
 * than today also falls into the last branch.
 */
private fun formatTimeText(ms: Long): String {
    // Comparing year, month and day as a triple ignores the time of day, so 00:01 and 23:59 on the
    // same date count as the same day.
    fun dayKey(c: Calendar) = Triple(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))

    val cal = Calendar.getInstance().apply { timeInMillis = ms }
    val hm = "${cal.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')}:${cal.get(Calendar.MINUTE).toString().padStart(2, '0')}"
    val today = Calendar.getInstance()
    return when {
        dayKey(cal) == dayKey(today) -> "今天 $hm"
        // today is cloned so it is not mutated. add() carries across month and year boundaries, so
        // on the 1st of a month "yesterday" matches the last day of the previous month.
        dayKey(cal) == dayKey((today.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -1) }) ->
            "昨天 $hm"
        else -> "${cal.get(Calendar.MONTH) + 1}月${cal.get(Calendar.DAY_OF_MONTH)}日 $hm"
    }
}

/**
 * Every call replaces the primary clip with plain text labelled "message" and shows a short toast,
 * which defaults to "已复制".
 */
internal fun copyText(context: android.content.Context, text: String, toast: String = "已复制") {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("message", text))
    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
}

/** 把文本交给系统分享面板，从而转发到微信等聊天软件。 */
internal fun forwardTextToWeChat(context: android.content.Context, text: String) {
    // Empty text returns at once, with no chooser and no toast.
    if (text.isEmpty()) return
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    try {
        // The chooser wraps the send intent, so the system share sheet lists every app that
        // accepts plain text. Any exception from startActivity shows a toast instead of crashing
        // the screen.
        context.startActivity(Intent.createChooser(intent, "转发到微信"))
    } catch (e: Exception) {
        Toast.makeText(context, "拉起分享面板失败", Toast.LENGTH_SHORT).show()
    }
}
