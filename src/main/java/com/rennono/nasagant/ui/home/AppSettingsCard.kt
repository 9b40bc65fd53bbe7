/*
 * Shows a settings card with one editable Jellyfin server address, seeded from Prefs when the card
 * is first composed. Edits stay in local state until Save writes the trimmed text back to Prefs.
 * Open passes the trimmed text, saved or not, to onOpenHelp with the title "JellyFin".
 */
package com.rennono.nasagant.ui.home

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.ui.theme.cardBg
import com.rennono.nasagant.ui.theme.textSecondary

/**
 * APP 设置：Jellyfin 服务器地址（扫码配对时随配置一起推送到电视）。
 */
@Composable
fun AppSettingsCard(onOpenHelp: (title: String, url: String) -> Unit) {
    val ctx = LocalContext.current
    // remember keeps the typed text across recompositions, and Prefs is read only on first
    // composition, so a change made to Prefs elsewhere is not picked up while this card stays
    // composed.
    var jellyfinUrl by remember { mutableStateOf(Prefs.jellyfinUrl(ctx)) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg).padding(12.dp)) {
        Text("APP 设置", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(6.dp))
        Text("Jellyfin URL", fontSize = 13.sp, color = textSecondary)
        Spacer(Modifier.height(4.dp))
        OutlinedTextField(
            value = jellyfinUrl,
            onValueChange = { jellyfinUrl = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("http://nas.example:8096", fontSize = 12.sp) },
        )
        Row {
            TextButton(onClick = {
                Prefs.set(ctx, Prefs.KEY_JELLYFIN_URL, jellyfinUrl.trim())
                Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
            }) { Text("保存") }
            // 未填写地址时不打开
            if (jellyfinUrl.isNotBlank()) {
                // Open is offered only for non-blank text and opens the trimmed value, even if it
                // was never saved.
                TextButton(onClick = { onOpenHelp("JellyFin", jellyfinUrl.trim()) }) { Text("打开") }
            }
        }
    }
}
