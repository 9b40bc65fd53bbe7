/*
 * Shows a read-only list of stores with a row of city chips that filters it, backed by a shared
 * StoresCache so data and the chosen city survive leaving and re-entering the tab. On first
 * composition the screen seeds its state from the cache and fetches through StoresRepo only when
 * the cache holds no list. A fetch can also start from the top-bar button. Every fetch result
 * replaces what is shown, but only a non-empty result is written back to the cache. Each store
 * renders as a StoreCard with an image, address, an optional dial-out phone row and optional
 * detail text.
 */
package com.rennono.nasagant.ui.main

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.R
import com.rennono.nasagant.data.Store
import com.rennono.nasagant.data.StoresRepo
import com.rennono.nasagant.ui.theme.brandBlue
import com.rennono.nasagant.ui.theme.cardBg
import com.rennono.nasagant.ui.theme.textSecondary
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * 门店 Tab：门店列表 + 城市筛选，仅供查看。
 */
@Composable
fun StoresTab(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 进入 Tab 时先显示缓存
    val stores = remember { mutableStateOf(StoresCache.stores ?: emptyList<Store>()) }
    val loading = remember { mutableStateOf(StoresCache.stores == null) }   // 首次进无缓存才显示 loading
    // The chosen city is restored from the cache and written back on every chip click, so the
    // filter outlives this composition.
    val selectedCity = remember { mutableStateOf(StoresCache.selectedCity) }

    // Sets loading before launching, so the spinner appears in the same frame as the tap. The
    // coroutine is tied to this composition's scope and is cancelled if the tab leaves.
    fun reload() {
        loading.value = true
        scope.launch {
            val list = StoresRepo.fetch(context)
            // An empty result never overwrites a cached list, so the next entry still shows the
            // last good data. This screen still shows the empty result until then.
            if (list.isNotEmpty()) StoresCache.stores = list
            // Assigned even when empty, so the empty-state message appears after a fetch that
            // returned nothing.
            stores.value = list
            loading.value = false
        }
    }

    // The Unit key runs this once per entry into composition. With a cached list present, no
    // automatic fetch happens and only the button refreshes.
    LaunchedEffect(Unit) { if (StoresCache.stores == null) reload() }

    Column(modifier.fillMaxSize()) {
        // 顶部栏：标题 + 刷新
        Row(Modifier.fillMaxWidth().height(56.dp).padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TabTitle("镜像", Modifier.weight(1f))
            IconButton(onClick = { reload() }) {
                Icon(painter = painterResource(id = R.drawable.ic_search), contentDescription = "刷新", tint = textSecondary)
            }
        }

        Spacer(Modifier.height(8.dp))

        // 城市筛选：撑满宽度，全部居左，用主色区分
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
            // Chip order follows CITY_LIST. Selection compares by string equality with the stored
            // city.
            StoresRepo.CITY_LIST.forEach { city ->
                val selected = city == selectedCity.value
                Text(
                    city,
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else cardBg
                        )
                        .clickable { selectedCity.value = city; StoresCache.selectedCity = city }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = if (selected) MaterialTheme.colorScheme.primary else textSecondary,
                    fontSize = 14.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }

        // "推荐" means no filtering. Any other chip keeps only stores whose city equals it exactly.
        // For example, 5 fetched stores with 2 in the chosen city leave a list of 2.
        val list = if (selectedCity.value == "推荐") stores.value
                   else stores.value.filter { it.city == selectedCity.value }

        when {
            // Checked before emptiness, so during a refresh the spinner replaces even a non-empty
            // cached list.
            loading.value -> {
                Row(Modifier.fillMaxWidth().padding(top = 60.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    CircularProgressIndicator()
                }
            }
            // Also reached when stores exist but none match the selected city.
            list.isEmpty() -> {
                Row(Modifier.fillMaxWidth().padding(top = 60.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    Text("暂无门店数据，请点击右上角刷新", color = textSecondary, fontSize = 13.sp)
                }
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Keys use store ids, which must be unique within the list, since LazyColumn
                // throws on duplicate keys.
                items(list, key = { it.id }) { StoreCard(it) }
            }
        }
    }
}

/**
 * Renders one store. The image resource comes from StoresRepo.imageResOf, keyed by the store id.
 */
@Composable
private fun StoreCard(store: Store) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg).padding(12.dp)
    ) {
        // 店内图片：按 id 映射本地资源
        Image(
            painter = painterResource(StoresRepo.imageResOf(store.id)),
            contentDescription = store.name,
            modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.height(10.dp))
        Text(store.name, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text("${store.city} · ${store.address}", color = textSecondary, fontSize = 12.sp)
        // Checked with isNotEmpty, so a whitespace-only phone still gets a row. ACTION_DIAL only
        // opens the dialer with the number filled in and places no call.
        if (store.phone.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Row(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable {
                        // runCatching：无拨号应用/系统拦截时不闪退
                        runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${store.phone}"))) }
                    }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("客服电话：${store.phone}", color = brandBlue, fontSize = 12.sp)
            }
        }
        // Uses isNotBlank, so detail made only of whitespace is hidden together with its spacer.
        if (store.detail.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(store.detail, color = textSecondary, fontSize = 12.sp, lineHeight = 19.sp)
        }
    }
}
