package com.rennono.nasagant.ui.settings

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.App
import com.rennono.nasagant.data.NavLink
import com.rennono.nasagant.data.NavLinks
import com.rennono.nasagant.net.SettingsSync
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * 导航管理：12 个导航链接（名称 + 地址），点击一行编辑；保存写入本地，已绑定设备同步到云端。
 */
@Composable
internal fun NavConfigSection(
    items: List<NavLink>,
    onChanged: (List<NavLink>) -> Unit,
    onOpenHelp: (title: String, url: String) -> Unit,
) {
    val ctx = LocalContext.current
    // -1 = 没有正在编辑的链接
    var editIndex by remember { mutableStateOf(-1) }

    Text("导航管理", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
    Spacer(Modifier.height(8.dp))
    items.forEachIndexed { i, link ->
        Row(
            modifier = Modifier.fillMaxWidth().clickable { editIndex = i }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(link.name.ifEmpty { "导航${i + 1}" }, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
                Text(link.url.ifEmpty { "未设置" }, fontSize = 11.sp, color = textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (link.url.isNotBlank()) {
                TextButton(onClick = { onOpenHelp(link.name.ifEmpty { "导航${i + 1}" }, link.url) }) { Text("打开") }
            }
        }
    }

    items.getOrNull(editIndex)?.let { link ->
        var name by remember(editIndex) { mutableStateOf(link.name) }
        var url by remember(editIndex) { mutableStateOf(link.url) }
        AlertDialog(
            onDismissRequest = { editIndex = -1 },
            title = { Text("编辑导航${editIndex + 1}") },
            text = {
                Column {
                    OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, placeholder = { Text("名称") })
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = url, onValueChange = { url = it }, singleLine = true, placeholder = { Text("http://") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val list = items.toMutableList()
                    list[editIndex] = NavLink(name.trim(), url.trim())
                    editIndex = -1
                    NavLinks.save(ctx, list)
                    onChanged(list)
                    // 已注册设备：同步导航到云端
                    if (UniqueCode.isBound(ctx)) {
                        App.applicationScope.launch {
                            val ok = SettingsSync.pushNavLinks(ctx)
                            Toast.makeText(ctx, if (ok) "已保存，配置已同步" else "已保存，配置同步失败", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { editIndex = -1 }) { Text("取消") }
            },
        )
    }
}
