/*
 * Renders one row of the TV file list: an icon tinted by entry type, the name, the size or a
 * directory label, and the modification date. A click does not act on its own. It writes into one
 * of three shared states: a directory sets path, a video or image entry sets previewEntry, and any
 * other entry sets dlConfirmEntry. The caller reacts to those changes.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.R
import org.json.JSONObject

@Composable
internal fun TvFileItem(
    item: JSONObject,
    path: MutableState<String>,
    previewEntry: MutableState<JSONObject?>,
    dlConfirmEntry: MutableState<JSONObject?>,
) {
    // A missing is_dir reads as false, so such entries are treated as files.
    val isDir = item.optBoolean("is_dir")
    val preview = item.optString("preview")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusable()
            .clickable {
                if (isDir) {
                    path.value = item.optString("path")
                } else when {
                    // Any other preview value, including a missing one, sends the entry to the
                    // download confirmation.
                    preview == "video" || preview == "image" -> previewEntry.value = item
                    else -> dlConfirmEntry.value = item
                }
            }
            .padding(horizontal = 20.dp)
            .height(60.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painterResource(R.drawable.svc_2_files),
            null,
            Modifier.size(28.dp),
            colorFilter = ColorFilter.tint(if (isDir) DIR_TINT else FILE_TINT),
        )
        Spacer(Modifier.width(16.dp))
        Text(
            item.optString("name"),
            color = tvTextPrimary,
            fontSize = 16.sp,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            if (isDir) "目录" else formatSize(item.optLong("size")),
            color = tvTextSecondary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.width(20.dp))
        Text(
            formatDate(item.optLong("mtime")),
            color = tvTextSecondary,
            fontSize = 13.sp,
        )
    }
}
