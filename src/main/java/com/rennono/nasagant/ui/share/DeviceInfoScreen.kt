/*
 * Shows a scrollable page of device facts read from android.os.Build and the package manager, laid
 * out as one rounded card of label/value rows under a top bar whose back action calls onBack. The
 * row list is rebuilt on each composition from Build fields plus a TV check, then drawn in list
 * order with a divider between neighbouring rows. Page, card and divider colours switch on
 * isAppDarkTheme.
 */
package com.rennono.nasagant.ui.share

import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.ui.common.AppTopBar
import com.rennono.nasagant.ui.theme.isAppDarkTheme

@Composable
fun DeviceInfoScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // runCatching turns any exception from the leanback feature query into false, so the type row
    // then reads "phone" instead of the screen failing.
    val isTv = runCatching {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }.getOrDefault(false)

    // List order is display order; the ABI row joins SUPPORTED_ABIS with commas, for example
    // arm64-v8a,armeabi-v7a.
    val rows = listOf(
        "设备类型" to (if (isTv) "tv" else "phone"),
        "制造商" to Build.MANUFACTURER,
        "品牌" to Build.BRAND,
        "市场名称" to Build.MODEL,
        "产品型号" to Build.PRODUCT,
        "硬件编号" to Build.BOARD,
        "产品架构" to Build.SUPPORTED_ABIS.joinToString(","),
        "安全补丁" to Build.VERSION.SECURITY_PATCH,
        "版本号" to Build.DISPLAY,
        "操作系统" to "Android ${Build.VERSION.RELEASE}",
        "API级别" to "API ${Build.VERSION.SDK_INT}"
    )

    val pageBg = if (isAppDarkTheme()) Color(0xFF111318) else Color(0xFFF1F3F5)
    val cardBg = if (isAppDarkTheme()) Color(0xFF232936) else Color.White

    // The Scaffold padding is applied before the background, so the page colour fills only the
    // area below the top bar.
    Scaffold(topBar = { AppTopBar("设备信息", onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(pageBg)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(Modifier.height(12.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .background(cardBg, RoundedCornerShape(16.dp))
            ) {
                rows.forEachIndexed { index, (key, value) ->
                    InfoListRow(key, value)
                    // With 11 rows lastIndex is 10, so dividers follow rows 0 to 9 and none trails
                    // the final row.
                    if (index < rows.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            thickness = 1.dp,
                            color = if (isAppDarkTheme()) Color(0xFF3A4150) else Color(0xFFE5E8EF)
                        )
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
