/*
 * Renders the settings page as one scrolling list of cards and keeps the server and WebDAV fields,
 * the nav links and the grid order in Compose state backed by Prefs. On first entry a bound device
 * may pull settings and nav links from the cloud and reload the fields from Prefs. The save button
 * and the system back key go through saveSettings, which writes Prefs, refreshes the app key,
 * pushes to the cloud when bound, and may stop to show the demo consent dialog before any leave
 * action runs. The grid card reorders rows by long-press drag through moveItem, which persists
 * each step at once, and toggles visibility through Prefs.
 */
package com.rennono.nasagant.ui.settings

import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.rennono.nasagant.App
import com.rennono.nasagant.R
import com.rennono.nasagant.data.NavLinks
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.data.ServiceItem
import com.rennono.nasagant.data.Services
import com.rennono.nasagant.net.AppKey
import com.rennono.nasagant.net.AutoLogin
import com.rennono.nasagant.net.SettingsSync
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.shortcut.Shortcuts
import com.rennono.nasagant.ui.home.AppSettingsCard
import com.rennono.nasagant.ui.theme.cardBg
import com.rennono.nasagant.ui.theme.textSecondary
import com.rennono.nasagant.wkdemo.WkDemoConnectConfirmDialog
import com.rennono.nasagant.wkdemo.WkDemoConsentDialog
import com.rennono.nasagant.wkdemo.WkDemoHelper
import com.rennono.nasagant.wkdemo.WkDemoServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * 设置页：服务器地址保存写入偏好；顶部返回/保存；导航管理；网格管理。
 */

internal val GridRowHeight = 44.dp
/**
 * Added to GridRowHeight to get one row's drag stride in GridManageSection, since every row but
 * the last carries a divider of this thickness.
 */
internal val GridDividerHeight = 0.5.dp

/**
 * Holds the text fields, the nav list and the dialog flags as remembered state. The fields and the
 * two consent flags are kept as MutableState objects so saveSettings, which runs outside
 * composition, can read and write the same values the UI shows. Dialogs are drawn after the
 * Scaffold whenever their flag or message is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenHelp: (title: String, url: String) -> Unit,
    onDone: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from Prefs only on first composition. Later Prefs changes reach the field only where
    // the code assigns serverUrl explicitly, as after a cloud pull or a demo connect.
    val serverUrlState = remember { mutableStateOf(Prefs.serverUrl(ctx)) }
    var serverUrl by serverUrlState
    val webdavUrlState = remember { mutableStateOf(Prefs.get(ctx, "webdavUrl", "")) }
    var webdavUrl by webdavUrlState

    // 导航条：从服务端拉取（有绑定码时）
    var navItems by remember { mutableStateOf(NavLinks.load(ctx)) }

    // 本地 Demo 测试地址（已注册设备）：点击弹窗确认后再从服务端获取
    var showConnectConfirm by remember { mutableStateOf(false) }
    // Non-null means the demo result dialog is open; setting it back to null closes it.
    var demoResultMsg by remember { mutableStateOf<String?>(null) }
    // 保存时地址为 demo：询问是否同意启动（不同意则后续不启动）
    val showSaveDemoConsentState = remember { mutableStateOf(false) }
    // Set by saveSettings when a demo address needs consent; the dialog below reads it.
    var showSaveDemoConsent by showSaveDemoConsentState
    val pendingBackAfterConsentState = remember { mutableStateOf(false) }
    // True only when the pending save was given a leave action, so the consent dialog should call
    // onBack after the user answers.
    var pendingBackAfterConsent by pendingBackAfterConsentState

    // 清理缓存确认
    var showCleanConfirm by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition, and does nothing for
    // a device that is not bound.
    LaunchedEffect(Unit) {
        if (!UniqueCode.isBound(ctx)) return@LaunchedEffect
        // 未配置服务器地址时从云端拉取设置
        if (!AutoLogin.isServerConfigured(Prefs.serverUrl(ctx))) {
            // When the pull applied at least one value, the field, WebDAV and nav states are
            // reloaded from Prefs, because their remembered values were read before the pull.
            val result = SettingsSync.pullSettings(ctx)
            if (result.applied > 0) {
                serverUrl = Prefs.serverUrl(ctx)
                webdavUrl = Prefs.get(ctx, "webdavUrl", "")
                navItems = NavLinks.load(ctx)
                AppKey.refresh(ctx)
            }
            // Reported separately from applied, so an invalid cloud address shows a long toast
            // whether or not other values were applied.
            if (result.serverUrlInvalid) {
                Toast.makeText(ctx, "云端服务器地址无效：${result.serverUrl}", Toast.LENGTH_LONG).show()
            }
        }
        // Nav links are only fetched when none are stored locally; a non-empty stored list is
        // never overwritten here.
        if (NavLinks.raw(ctx).isNotEmpty()) return@LaunchedEffect
        // A null result leaves Prefs and navItems unchanged; otherwise the JSON is stored first
        // and navItems is reloaded from Prefs.
        SettingsSync.pullNavLinks(ctx)?.let { json ->
            Prefs.set(ctx, "navLinks", json)
            navItems = NavLinks.load(ctx)
        }
    }

    // This parameter shadows the screen's onDone; the top save button passes nothing, so the page
    // stays open unless the demo consent flow calls onBack.
    fun doSave(onDone: (() -> Unit)? = null) =
        saveSettings(onDone, ctx, serverUrlState, webdavUrlState, pendingBackAfterConsentState, showSaveDemoConsentState)

    // Runs in the screen's scope, so leaving the page can cancel it. A null address stops it
    // silently. A returned address only fills the field and is not written to Prefs until the next
    // save.
    fun connectDemoAndFill() {
        scope.launch {
            val addr = WkDemoHelper.doConnectDemo(ctx) ?: return@launch
            serverUrl = addr
            Toast.makeText(ctx, "本地demo地址已填入，保存设置后生效", Toast.LENGTH_SHORT).show()
            // The text is built after the address is filled, and assigning it opens the result
            // dialog.
            demoResultMsg = WkDemoHelper.buildConnectAddressText(ctx)
        }
    }

    // 返回键：先保存，再返回
    // The system back key saves first, then goes back, possibly after the demo consent dialog.
    BackHandler(onBack = SaveSettingsAction(onBack, ctx, serverUrlState, webdavUrlState, pendingBackAfterConsentState, showSaveDemoConsentState))

    // The navigation slot holds a full-width Row, so the save button sits at the right end of the
    // bar next to the back arrow.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.settings_title), fontSize = 17.sp) },
            navigationIcon = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, null, tint = MaterialTheme.colorScheme.onSurface)
                    }
                    Spacer(Modifier.weight(1f))
                    // Calls doSave with no leave action: a demo address can raise the consent
                    // dialog, but answering it will not leave the page.
                    TextButton(onClick = { doSave() }) {
                        Text(stringResource(R.string.btn_save), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                    }
                }
            },
        )
    }) { padding ->
        val cardModifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg).padding(12.dp)
        // Each card is one item in a lazy list; a card's content is only composed while it is near
        // the viewport.
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(padding),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 1. 服务器地址与 WebDAV 地址
            item {
                Column(cardModifier) {
                    Text(stringResource(R.string.settings_server_label), fontSize = 13.sp, color = textSecondary)
                    Spacer(Modifier.height(4.dp))
                    OutlinedTextField(
                        value = serverUrl,
                        onValueChange = { serverUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(stringResource(R.string.settings_webdav_label), fontSize = 13.sp, color = textSecondary)
                    Spacer(Modifier.height(4.dp))
                    // The placeholder only shows the expected shape of the address; an empty field
                    // is saved as an empty string.
                    OutlinedTextField(
                        value = webdavUrl,
                        onValueChange = { webdavUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("https://dav.example/required/path/", fontSize = 12.sp) },
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(R.string.settings_webdav_hint), color = textSecondary, fontSize = 11.sp)
                }
            }
            // 2. 导航管理
            item {
                Column(cardModifier) {
                    NavConfigSection(
                        items = navItems,
                        onChanged = { navItems = it },
                        onOpenHelp = onOpenHelp,
                    )
                }
            }
            // 3. 添加桌面快捷方式
            item {
                Column(cardModifier) {
                    Text(stringResource(R.string.settings_gotham_shortcut), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(8.dp))
                    // Adds one tappable row per entry in Shortcuts.OPTIONS, each pinning its own
                    // target.
                    Shortcuts.OPTIONS.forEach { option ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.background)
                                .clickable {
                                    // pinShortcut needs the pin request API added in Android O, so
                                    // older systems get a toast instead.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        pinShortcut(ctx, option)
                                    } else {
                                        Toast.makeText(ctx, ctx.getString(R.string.grid_shortcut_lower_api), Toast.LENGTH_SHORT).show()
                                    }
                                }
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(option.label, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
                            Spacer(Modifier.weight(1f))
                            Icon(Icons.Filled.Add, null, tint = textSecondary, modifier = Modifier.size(20.dp))
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
            // 4. 网格管理
            item {
                Column(cardModifier) {
                    Text(stringResource(R.string.settings_grid_manage), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(10.dp))
                    // The grid card keeps its own order, hidden and drag state, separate from this
                    // screen's state.
                    GridManageSection()
                }
            }
            // 5. APP 设置
            item {
                AppSettingsCard(onOpenHelp = onOpenHelp)
            }
            // 6. 本地DEMO测试
            item {
                Column(cardModifier) {
                    Text(stringResource(R.string.settings_demo_test), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.settings_demo_test_desc), color = textSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(10.dp))
                    // The demo server is prepared with false before the confirm dialog opens; the
                    // real connect happens only after the user confirms.
                    Button(
                        onClick = {
                            WkDemoHelper.ensureDemoServer(ctx, false)
                            showConnectConfirm = true
                        },
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                    ) { Text(stringResource(R.string.btn_connect_demo), fontSize = 13.sp, color = Color.White, maxLines = 1) }
                }
            }
            // 7. 旧版本和自动规则
            item {
                Column(cardModifier) {
                    Text(stringResource(R.string.settings_old_version), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.settings_old_version_desc), color = textSecondary, fontSize = 12.sp)
                }
            }
            // 8. 自动登录规则
            item {
                Column(cardModifier) {
                    Text(stringResource(R.string.settings_auto_login_rule), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.settings_auto_login_rule_desc), color = textSecondary, fontSize = 12.sp)
                }
            }
            // 9. 备份恢复
            item {
                Column(cardModifier) {
                    Text(stringResource(R.string.settings_backup_restore), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.settings_backup_desc), color = textSecondary, fontSize = 12.sp)
                }
            }
            // 10. 清理缓存
            item {
                Column(cardModifier) {
                    Text(stringResource(R.string.settings_clean_cache), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(10.dp))
                    // Only opens the confirmation; nothing is deleted until the dialog's confirm
                    // button is pressed.
                    Button(
                        onClick = { showCleanConfirm = true },
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.background),
                    ) { Text(stringResource(R.string.btn_clean_cache), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface, maxLines = 1) }
                }
            }
            // 11. 联系支持
            item {
                Column(cardModifier) {
                    Text(stringResource(R.string.settings_contact_support), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.settings_contact_support_desc), color = textSecondary, fontSize = 12.sp)
                }
            }
        }
    }

    // ── 弹窗 ──────────────────────────────────────────────────────────────

    if (showConnectConfirm) {
        // The first callback closes the dialog and starts the connect; the second only closes it.
        WkDemoConnectConfirmDialog(
            {
                showConnectConfirm = false
                connectDemoAndFill()
            },
            { showConnectConfirm = false },
        )
    }

    // Shown while a demo result message is set; both dismissing and OK clear it.
    demoResultMsg?.let { msg ->
        AlertDialog(
            onDismissRequest = { demoResultMsg = null },
            confirmButton = {
                TextButton(onClick = { demoResultMsg = null }) {
                    Text(stringResource(R.string.common_ok))
                }
            },
            title = { Text(stringResource(R.string.settings_demo_test)) },
            text = { Text(msg) },
        )
    }

    // Both answers close the dialog first and then, if the save carried a leave action, clear the
    // flag and call onBack, so the page leaves after consent either way.
    if (showSaveDemoConsent) {
        WkDemoConsentDialog(
            "检测到服务器URL为本地demo地址，是否开启本地demo服务？\n\n· 文件保存在应用沙箱，卸载应用或大版本更新会导致数据丢失，仅限功能体验\n· 服务在本机后台运行，会占用少量手机资源\n· 不同意则本次不启动，相关功能暂不可用",
            {
                showSaveDemoConsent = false
                WkDemoHelper.consentAndStart(ctx)
                if (pendingBackAfterConsent) {
                    pendingBackAfterConsent = false
                    onBack()
                }
            },
            {
                showSaveDemoConsent = false
                WkDemoHelper.declineLaunchConsent()
                if (pendingBackAfterConsent) {
                    pendingBackAfterConsent = false
                    onBack()
                }
            },
        )
    }

    // Confirming closes the dialog before clearing the cache, then shows a toast.
    if (showCleanConfirm) {
        AlertDialog(
            onDismissRequest = { showCleanConfirm = false },
            title = { Text(stringResource(R.string.dialog_title_clean_cache)) },
            text = { Text(stringResource(R.string.dialog_msg_clean_cache)) },
            confirmButton = {
                TextButton(onClick = {
                    showCleanConfirm = false
                    clearAppCache(ctx)
                    Toast.makeText(ctx, "缓存已清理", Toast.LENGTH_SHORT).show()
                }) { Text(stringResource(R.string.btn_confirm_clean)) }
            },
            dismissButton = {
                TextButton(onClick = { showCleanConfirm = false }) { Text(stringResource(R.string.common_cancel)) }
            },
        )
    }
}

/**
 * 保存设置：写入偏好、刷新 appKey、已绑定时同步到云端；demo 地址先征得同意。
 * pendingBackAfterConsentState = 同意后是否返回，showSaveDemoConsentState = 是否显示同意弹窗；
 * onDone 为保存完成后的动作（null = 留在本页）。
 */
internal fun saveSettings(
    onDone: (() -> Unit)?,
    ctx: Context,
    serverUrlState: MutableState<String>,
    webdavUrlState: MutableState<String>,
    pendingBackAfterConsentState: MutableState<Boolean>,
    showSaveDemoConsentState: MutableState<Boolean>,
) {
    // Delegates over the caller's state objects, so the assignments below change the screen's
    // state directly.
    val serverUrl by serverUrlState
    val webdavUrl by webdavUrlState
    var pendingBackAfterConsent by pendingBackAfterConsentState
    var showSaveDemoConsent by showSaveDemoConsentState
    // Both values are trimmed before storing; the demo check below also uses the trimmed address.
    Prefs.set(ctx, "serverUrl", serverUrl.trim())
    Prefs.set(ctx, "webdavUrl", webdavUrl.trim())
    // Launched in the application scope instead of the screen's, so the refresh keeps running if
    // the save is followed by leaving the page.
    App.applicationScope.launch {
        AppKey.refresh(ctx)
    }
    // 已注册设备：同步设置到云端
    val bound = UniqueCode.isBound(ctx)
    // For a bound device the toast waits for the push and reports whether sync worked; otherwise a
    // plain saved toast shows at once.
    if (bound) {
        App.applicationScope.launch {
            val ok = SettingsSync.pushSettings(ctx)
            Toast.makeText(
                ctx,
                if (ok) "已保存，配置已同步" else "已保存，配置同步失败",
                Toast.LENGTH_SHORT,
            ).show()
        }
    } else {
        Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
    }
    // For a demo address the method returns early only when ensureDemoServer reports true. Then
    // onDone is not run here; the consent dialog finishes the flow, calling onBack if a leave
    // action was given.
    if (WkDemoServer.isDemoUrl(serverUrl.trim())) {
        val copied = WkDemoHelper.ensureDemoServer(ctx, true)
        if (copied) {
            pendingBackAfterConsent = onDone != null
            showSaveDemoConsent = true
            return
        }
    } else {
        // For any non-demo address the demo server is stopped on the IO dispatcher, so saving a
        // real address also shuts a running demo down.
        App.applicationScope.launch(Dispatchers.IO) {
            WkDemoServer.stop()
        }
    }
    // Reached for a non-demo address, or for a demo address whose ensureDemoServer call returned
    // false.
    onDone?.invoke()
}

/** 清除应用缓存目录（cacheDir + externalCacheDir），以及首页图片缓存 */
private fun clearAppCache(ctx: Context) {
    // externalCacheDir may be null when external storage is unavailable, hence the safe calls.
    // Only the children are deleted, so both cache directories stay in place.
    listOf(ctx.cacheDir, ctx.externalCacheDir).forEach { dir ->
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }
    // 同时清除首页图
    File(ctx.filesDir, "home_banner.img").delete()
    // The stored timestamp is reset to "0" together with deleting the banner file.
    Prefs.set(ctx, "homeBannerTs", "0")
}

// ── 网格管理（拖拽排序 + 开关）──────────────────────────────────────────────────

@Composable
private fun GridManageSection() {
    // Long-press drag reorders rows, and each step saves the order. The dragged row is drawn
    // offset by dragY and above its neighbours, while the list scroll is held at the position from
    // drag start.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // The restore button's text is sized as 11 divided by fontScale in sp, which cancels the
    // user's font scale so the label keeps one size inside the 30dp button.
    val fontScale = LocalDensity.current.fontScale
    // 一行（含分隔线）对应的像素高度
    val rowStridePx = with(density) { (GridRowHeight + GridDividerHeight).toPx() }

    // Kept as a MutableState so moveItem can replace the list outside this composable.
    val orderState = remember { mutableStateOf(currentOrderedServices(ctx)) }
    var order by orderState
    var hidden by remember { mutableStateOf(Prefs.hiddenIds(ctx)) }
    // -1 means no row is being dragged; any other value is the dragged row's current index in
    // order.
    val dragIndexState = remember { mutableStateOf(-1) }
    var dragIndex by dragIndexState
    var dragY by remember { mutableStateOf(0f) }
    // 拖拽期间列表保持滚动到的位置
    val lockIndexState = remember { mutableStateOf(0) }
    var lockIndex by lockIndexState

    fun moveItem(from: Int, to: Int) = moveItem(ctx, scope, orderState, dragIndexState, lockIndexState, listState, from, to)

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("长按拖拽调整顺序，开关控制显示，即时生效", color = textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // An empty gridOrder string is stored for the order and the default hidden set is
            // restored. Then every piece of local state, drag state included, is reset and the
            // list is scrolled to the top so it matches Prefs again.
            Button(
                onClick = {
                    Prefs.set(ctx, "gridOrder", "")
                    Prefs.setHiddenIds(ctx, Services.DEFAULT_HIDDEN)
                    order = currentOrderedServices(ctx); hidden = Services.DEFAULT_HIDDEN; dragIndex = -1; dragY = 0f; lockIndex = 0
                    scope.launch { listState.scrollToItem(0) }
                    Toast.makeText(ctx, "已恢复默认布局", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.height(30.dp),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF007DFF)),
                contentPadding = PaddingValues(horizontal = 14.dp),
            ) {
                Text(
                    text = stringResource(R.string.btn_restore_default),
                    color = Color(0xFF333333),
                    fontSize = (11f / fontScale).sp,
                    lineHeight = (12f / fontScale).sp,
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        // The fixed 264dp height equals six 44dp rows, so longer lists scroll inside the card.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .height(264.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(cardBg),
        ) {
            // Keyed by id so each row keeps its identity and gesture handler when it moves to
            // another index.
            itemsIndexed(order, key = { _, item -> item.id }) { i, item ->
                val isDragging = dragIndex == i
                // Hidden rows stay in the list and keep their place in the order; they are only
                // dimmed and their switch is off.
                val isHidden = hidden.contains(item.id)

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .zIndex(if (isDragging) 1f else 0f)
                        .graphicsLayer {
                            // Only the dragged row is shifted, by the leftover drag distance not
                            // yet turned into moves; zIndex 1 draws it over the rows it passes.
                            translationY = if (isDragging) dragY else 0f
                            alpha = if (isHidden) 0.4f else 1f
                        },
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().height(GridRowHeight)
                            .background(if (!isDragging) cardBg else Color(0xFFDDE8F8))
                            .pointerInput(item.id) {
                                // The gesture block is keyed on item.id alone and is not restarted
                                // when the row changes position, so onDragStart finds the current
                                // index by id instead of using i.
                                detectDragGesturesAfterLongPress(
                                    onDragStart = {
                                        val cur = order.indexOfFirst { it.id == item.id }
                                        if (cur < 0) return@detectDragGesturesAfterLongPress
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        dragIndex = cur; dragY = 0f; lockIndex = listState.firstVisibleItemIndex
                                    },
                                    onDrag = { change, delta ->
                                        change.consume()
                                        if (dragIndex < 0) return@detectDragGesturesAfterLongPress
                                        dragY += delta.y
                                        val steps = (dragY / rowStridePx).toInt()
                                        if (steps != 0) {
                                            // With a 133.5px stride and dragY at 300px, steps is 2
                                            // and the row moves two places down. dragY then drops
                                            // by 267 to 33, so the row stays under the finger.
                                            // Truncation toward zero means a move happens only
                                            // after a full stride in either direction.
                                            val from = dragIndex
                                            // Clamped to the list bounds, so dragging past the
                                            // first or last row stops there and dragY keeps
                                            // growing without further moves.
                                            val target = (from + steps).coerceIn(0, order.size - 1)
                                            if (target != from) {
                                                moveItem(from, target)
                                                dragY -= (target - from) * rowStridePx
                                                dragIndex = target
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            }
                                        }
                                    },
                                    onDragEnd = {
                                        dragIndex = -1; dragY = 0f
                                    },
                                    onDragCancel = {
                                        dragIndex = -1; dragY = 0f
                                    },
                                )
                            }
                            .padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.label, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface, fontWeight = if (isDragging) FontWeight.SemiBold else FontWeight.Normal)
                        }
                        // Checked means shown: turning the switch on removes the id from the
                        // hidden set, and off adds it. A copy is changed so the new set replaces
                        // the state and is saved to Prefs.
                        Switch(checked = !isHidden, onCheckedChange = {
                            val s = hidden.toMutableSet()
                            if (it) s.remove(item.id) else s.add(item.id)
                            hidden = s; Prefs.setHiddenIds(ctx, s)
                        })
                    }
                    // The last row has no divider, so the total list height is one divider less
                    // than rows times the stride.
                    if (i != order.lastIndex) HorizontalDivider(thickness = GridDividerHeight, color = Color(0xFFE5E8EC))
                }
            }
        }
    }
}

/** 把第 from 行移到 to 并保存顺序（拖拽排序的每一步）。 */
internal fun moveItem(
    ctx: Context,
    scope: CoroutineScope,
    orderState: MutableState<List<ServiceItem>>,
    dragIndexState: MutableState<Int>,
    lockIndexState: MutableState<Int>,
    listState: LazyListState,
    from: Int,
    to: Int,
) {
    var order by orderState
    val dragIndex by dragIndexState
    val lockIndex by lockIndexState
    // Equal indexes or any index outside the list make the call a no-op, so nothing is saved and
    // no scroll happens.
    if (from == to || from < 0 || to < 0 || from >= order.size || to >= order.size) return
    val list = order.toMutableList()
    // Taking the item out and then inserting it at to: from 1 to 3 in [A, B, C, D] removes B to
    // give [A, C, D], then inserts it at 3 to give [A, C, D, B].
    list.add(to, list.removeAt(from))
    order = list
    // Only the ids are stored, in the new order, on every step of a drag rather than once at drop.
    Prefs.setGridOrder(ctx, list.map { it.id })
    // Lazy lists keep their scroll anchored to the key of the first visible item, so moving that
    // item can shift the view. During a drag the list is scrolled back to the index saved at drag
    // start.
    if (dragIndex >= 0) {
        // Copied before launching so the coroutine scrolls to the value current at this step.
        val lock = lockIndex
        scope.launch { listState.scrollToItem(lock) }
    }
}

/**
 * Builds the grid order from the stored ids as resolved by Services.effectiveOrder.
 */
private fun currentOrderedServices(ctx: Context): List<ServiceItem> {
    val order = Services.effectiveOrder(Prefs.gridOrder(ctx))
    // Services missing from the resolved order sort to the end. sortedBy is stable, so those keep
    // their order from Services.LIST.
    return Services.LIST.sortedBy { order.indexOf(it.id).let { idx -> if (idx < 0) Int.MAX_VALUE else idx } }
}

/**
 * Callers check for Android O before calling, since ShortcutManager pin requests begin there.
 */
@RequiresApi(Build.VERSION_CODES.O)
private fun pinShortcut(ctx: Context, o: Shortcuts.Option) {
    // Returns silently when no ShortcutManager is available; an unsupported launcher gets a toast
    // instead.
    val sm = ctx.getSystemService(ShortcutManager::class.java) ?: return
    if (!sm.isRequestPinShortcutSupported) {
        Toast.makeText(ctx, "当前桌面不支持添加快捷方式", Toast.LENGTH_SHORT).show(); return
    }
    // The shortcut id is built from the target alone, so each option always asks to pin under the
    // same id.
    val info = ShortcutInfo.Builder(ctx, "nasagant_" + o.target)
        .setShortLabel(o.label).setLongLabel(o.label)
        .setIcon(android.graphics.drawable.Icon.createWithResource(ctx, o.iconRes))
        .setIntent(Shortcuts.buildIntent(ctx, o.target)).build()
    // No callback intent is passed, so the app gets no notice of whether the user accepted the
    // pin.
    sm.requestPinShortcut(info, null)
}
