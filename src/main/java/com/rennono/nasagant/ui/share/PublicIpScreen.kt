/*
 * Fetches the NAS's /ip page once when the screen opens, turns its <br>-separated "label: value"
 * HTML into rows, and shows them in a scrollable list. A LaunchedEffect makes the blocking OkHttp
 * call on the IO dispatcher and writes three state values (rows, loading, failed), and the
 * Scaffold body reads them to choose between a spinner, an error message and the list. parseIpHtml
 * builds the pairs, the screen rewrites the first two and appends a note, and InfoListRow draws
 * each pair.
 */
package com.rennono.nasagant.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.ui.common.AppTopBar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

@Composable
fun PublicIpScreen(onBack: () -> Unit) {
    // The context is captured here so the IO block can read the server URL from Prefs.
    val ctx = LocalContext.current
    var rows by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }

    // Keyed on Unit, so the request runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            try {
                val base = Prefs.nasBase(Prefs.serverUrl(ctx))
                val req = Request.Builder().url("$base/ip").build()
                // use closes the response on every path, including the early return on a
                // non-success status.
                App.okHttp.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) { failed = true; return@withContext }
                    val html = resp.body?.string().orEmpty()
                    // The parsed list is copied to a mutable list so its entries can be rewritten.
                    // The appended note has an empty value, so its row shows only the label. It
                    // also means a successful response always yields at least one row.
                    rows = parseIpHtml(html).toMutableList().also {
                        if (it.isNotEmpty()) {
                            it[0] = "NAS公网" to it[0].second  // 第一项标签强制改为"NAS公网"
                            if (it.size >= 2) it[1] = it[1].first to "..."  // 第二项值隐藏
                        }
                        // 追加硬编码的说明项
                        it.add("以上信息取自docker，受环境性能约束，不一定等于物理机的实际性能占用" to "")
                    }
                }
            } catch (e: Exception) { failed = true }
        }
        // Runs after withContext returns, whether the fetch finished, returned early on a bad
        // status or caught an exception, so the spinner always goes away.
        loading = false
    }

    Scaffold(topBar = { AppTopBar("公网IP", onBack) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).background(MaterialTheme.colorScheme.background)
        ) {
            // Loading is checked first, so the error message appears only after the fetch has
            // ended.
            when {
                loading -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { CircularProgressIndicator() }
                // After a successful response, rows always holds the appended note. This branch
                // therefore shows when failed is set or when rows was never written.
                failed || rows.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("获取失败，请检查服务器地址与网络",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> {
                    Column(
                        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 8.dp),
                    ) {
                        rows.forEach { (label, value) ->
                            InfoListRow(label, value)
                            HorizontalDivider(thickness = 1.dp,
                                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                        }
                    }
                }
            }
        }
    }
}

// 解析 /ip 端点返回的 HTML：按 <br> 分行，每行按冒号拆成标签与值
private fun parseIpHtml(html: String): List<Pair<String, String>> {
    // <meta .../> 去掉
    val cleaned = html.replace(Regex("<meta[^>]+>"), "").trim()
    // 按 <br> 切分为行
    val lines = cleaned.split(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    val out = mutableListOf<Pair<String, String>>()
    lines.forEach { line ->
        // 按冒号分割：左边是标签，右边是值
        val parts = line.split(Regex("[:：]"))
        // Lines with no colon, half-width or full-width, are skipped.
        if (parts.size < 2) return@forEach
        val label = parts[0].replace(Regex("以下列表|以上信息.*"), "").trim()
        val value = parts.drop(1).joinToString(":").trim()
        // A pair is dropped if its label is empty after stripping or its value is empty.
        if (label.isNotEmpty() && value.isNotEmpty()) out.add(label to value)
    }
    return out
}

// 标签在左、值靠右的单行列表项
@Composable
fun InfoListRow(label: String, value: String) {
    // Font sizes below are divided by fontScale, which cancels the sp scaling. With fontScale 1.3
    // the label becomes 16/1.3 ≈ 12.3sp, so it renders at the same pixel size as 16sp at scale 1.
    val fontScale = LocalDensity.current.fontScale
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurface, fontSize = (16f / fontScale).sp, fontWeight = FontWeight.Medium,
            maxLines = 1)
        // weight(1f) gives the value box all the width left after the single-line label, so a long
        // label narrows the value area.
        Box(
            modifier = Modifier.weight(1f).padding(start = 16.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // An empty value renders nothing. A long value wraps to two lines and then ends in an
            // ellipsis.
            if (value.isNotEmpty()) Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = (12f / fontScale).sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}
