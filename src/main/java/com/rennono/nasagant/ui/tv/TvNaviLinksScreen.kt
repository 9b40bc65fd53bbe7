package com.rennono.nasagant.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.data.NavLinks

/** NAS导航：手机配对时推送的导航链接（NavLinks），点击在网页中打开。 */
@Composable
fun TvNaviLinksScreen(onBack: () -> Unit, onLink: (String, String) -> Unit) {
    val ctx = LocalContext.current
    // 只列出填写了地址的链接
    val links = remember { NavLinks.load(ctx).filter { it.url.isNotBlank() } }
    Column(
        Modifier
            .fillMaxSize()
            .background(tvBg)
            .padding(horizontal = 40.dp, vertical = 24.dp),
    ) {
        TvTopBar("NAS导航", onBack)
        Spacer(Modifier.height(16.dp))
        if (links.isEmpty()) {
            Text("暂无导航链接，请到「我的」用手机扫码配对同步", color = tvTextSecondary, fontSize = 15.sp)
            return@Column
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            items(links) { link ->
                val name = link.name.ifBlank { link.url }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvFocusable()
                        .clickable { onLink(link.url, name) }
                        .padding(horizontal = 16.dp, vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(name, color = tvTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(6.dp))
                    Text(link.url, color = tvTextSecondary, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
