/*
 * Renders one offline row: an icon picked by extension, the name, and a size-and-time line, plus
 * action buttons while the row is revealed. The revealed state is not held here. Swipes, long
 * presses and keys report the wanted state through onRevealChange, and the caller passes it back
 * as revealed, so the caller decides which row is open.
 */
package com.rennono.nasagant.ui.offline

import android.text.format.Formatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.R
import com.rennono.nasagant.offline.OfflineFileEntry
import com.rennono.nasagant.ui.tv.tvAccent
import com.rennono.nasagant.ui.tv.tvDanger
import com.rennono.nasagant.ui.tv.tvFocusable
import com.rennono.nasagant.ui.tv.tvFocusableGhost
import com.rennono.nasagant.ui.tv.tvTextPrimary
import com.rennono.nasagant.ui.tv.tvTextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Folders always get the folder icon. Files are matched on the lowercased text after the last dot,
 * so "Photo.JPEG" maps to ext_jpg, and a name with no dot yields "" and falls to ext_other.
 */
private fun iconRes(item: OfflineFileEntry): Int = if (item.isDir) R.drawable.ext_folder else
    when (item.name.substringAfterLast('.', "").lowercase()) {
        "apk" -> R.drawable.ext_apk
        "jpg", "jpeg" -> R.drawable.ext_jpg
        "png" -> R.drawable.ext_png
        "heic", "heif" -> R.drawable.ext_heic
        "mp4" -> R.drawable.ext_mp4
        "pdf" -> R.drawable.ext_pdf
        "doc", "docx" -> R.drawable.ext_doc
        "exe" -> R.drawable.ext_exe
        else -> R.drawable.ext_other
    }

/**
 * 文件行：点按打开；左滑、长按或遥控器右键/菜单键露出操作按钮，右滑或左键收起。
 * onShare 为 null 时（文件夹）不显示「分享」。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SwipeFileRow(
    item: OfflineFileEntry,
    rowUri: String,
    revealed: Boolean,
    onRevealChange: (Boolean) -> Unit,
    onShare: (() -> Unit)?,
    onRename: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
    onOpen: () -> Unit,
) {
    val context = LocalContext.current
    // Folders show a fixed label. Files show the short formatted size, two spaces, then item.time
    // as year-month-day hour:minute in the default locale.
    val info = if (item.isDir) "文件夹" else Formatter.formatShortFileSize(context, item.size) + "  " +
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(item.time))
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier.weight(1f).tvFocusable()
                .pointerInput(rowUri) {
                    // The detector is keyed on rowUri, so it restarts when the row shows another
                    // entry. A drag step more than 8 px to the left reveals the row, more than 8
                    // px to the right hides it, and smaller steps do nothing.
                    detectHorizontalDragGestures { _, dx -> if (dx < -8f) onRevealChange(true) else if (dx > 8f) onRevealChange(false) }
                }
                .onPreviewKeyEvent {
                    val show = it.key == Key.DirectionRight || it.key == Key.Menu
                    val hide = it.key == Key.DirectionLeft && revealed
                    // Only key-down events are acted on. Right or Menu reveals a hidden row, and
                    // Left hides a revealed one. Every other case returns false and lets the event
                    // propagate, including Right on an already revealed row and all key-up events.
                    if (it.type != KeyEventType.KeyDown || !(show && !revealed || hide)) return@onPreviewKeyEvent false
                    onRevealChange(!revealed)
                    true
                }
                .combinedClickable(onClick = onOpen, onLongClick = { onRevealChange(!revealed) })
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Image(painterResource(iconRes(item)), contentDescription = null, modifier = Modifier.size(36.dp))
            Column(Modifier.weight(1f)) {
                Text(item.name, color = tvTextPrimary, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(info, color = tvTextSecondary, fontSize = 13.sp)
            }
        }
        // Share is drawn only when onShare is non-null. The other three actions always follow in
        // this order, with Delete in the danger color.
        if (revealed) {
            onShare?.let { RowAction("分享", tvAccent, it) }
            RowAction("重命名", tvTextPrimary, onRename)
            RowAction("移动", tvTextPrimary, onMove)
            RowAction("删除", tvDanger, onDelete)
        }
    }
}

/**
 * A focusable ghost-styled button; clicking runs onClick and leaves the reveal state to that
 * callback.
 */
@Composable
private fun RowAction(label: String, color: Color, onClick: () -> Unit) {
    Box(Modifier.tvFocusableGhost().clickable { onClick() }.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(label, color = color, fontSize = 15.sp)
    }
}
