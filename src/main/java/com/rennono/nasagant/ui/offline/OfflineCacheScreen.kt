/*
 * Builds the offline cache browser, which lists entries from OfflineFiles one virtual folder at a
 * time and hosts every dialog that acts on them. Row content holders get the screen's state
 * holders and set targets such as renameTarget or moveTarget. A non-null target makes the matching
 * dialog appear. Confirmations go through runOk, which on success clears the target and bumps
 * version, and a changed version is what makes the list be read again. While shown, the screen
 * also recolors the status bar and restores it when it leaves.
 */
package com.rennono.nasagant.ui.offline

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.rennono.nasagant.offline.OfflineFileEntry
import com.rennono.nasagant.offline.OfflineFiles
import com.rennono.nasagant.ui.tv.TvTopBar
import com.rennono.nasagant.ui.tv.tvBg
import com.rennono.nasagant.ui.tv.tvFocusableGhost
import com.rennono.nasagant.ui.tv.tvTextPrimary
import com.rennono.nasagant.ui.tv.tvTextSecondary
import kotlinx.coroutines.launch

/** 离线缓存（服务 32）：网页下载的文件，按虚拟文件夹浏览与整理 */
@Composable
fun OfflineCacheScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Counter kept only as a refresh key; incrementing it invalidates the remembered entries
    // below.
    val version = remember { mutableIntStateOf(0) }
    // OfflineFiles.list runs during composition on the main thread, once per version value.
    val entries = remember(version.intValue) { OfflineFiles.list(context) }
    // Current folder path, where "" means the root; the path bar prefixes "/".
    val currentDir = remember { mutableStateOf("") }
    // Holds the rowUri of the one row whose actions are revealed, or null when none is.
    val revealedUri = remember { mutableStateOf<String?>(null) }
    val renameTarget = remember { mutableStateOf<OfflineFileEntry?>(null) }
    val renameText = remember { mutableStateOf("") }
    val moveTarget = remember { mutableStateOf<OfflineFileEntry?>(null) }
    val deleteTarget = remember { mutableStateOf<OfflineFileEntry?>(null) }
    val installTarget = remember { mutableStateOf<OfflineFileEntry?>(null) }
    // A non-empty list opens the image pager, and previewIndex is the page it starts on.
    val previewImages = remember { mutableStateOf<List<OfflineFileEntry>>(emptyList()) }
    val previewIndex = remember { mutableStateOf(0) }
    val previewVideo = remember { mutableStateOf<OfflineFileEntry?>(null) }
    val showNewDir = remember { mutableStateOf(false) }
    val newDirText = remember { mutableStateOf("") }
    val cancelLabel = CancelButtonLabel(LocalDensity.current.fontScale)

    // Keyed on Unit, so the status bar is recolored once on entry, and the returned result
    // restores it when the screen leaves composition. restore is built before the writes so that
    // it captures the original color and light-icon flag.
    DisposableEffect(Unit) {
        // A context that is not an Activity gives a null window, and each step below then does
        // nothing.
        val window = (context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        val restore = StatusBarRestoreEffect(controller, controller?.isAppearanceLightStatusBars, window, window?.statusBarColor)
        window?.statusBarColor = tvBg.toArgb()
        controller?.isAppearanceLightStatusBars = false
        restore
    }

    /** 对话框确定：成功则关闭并刷新列表，失败提示 */
    fun runOk(failText: String, target: MutableState<*>?, block: suspend () -> Boolean) {
        // The block runs in the screen's coroutine scope, so it is cancelled if the screen leaves
        // composition. On true the given target is set to null, closing its dialog, and version is
        // bumped to reload entries. On false a toast shows failText and the dialog stays open for
        // another try. A null target skips the clearing.
        scope.launch {
            if (block()) {
                (target as? MutableState<Any?>)?.value = null
                version.intValue++
            } else {
                Toast.makeText(context, failText, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Only direct children of currentDir are shown, meaning entries whose dirPath equals it.
    // Folders and files are sorted separately, newest first, and folders are listed before files.
    val dirs = entries.filter { it.isDir && it.dirPath == currentDir.value }.sortedWith(DirNewestFirstComparator())
    val files = entries.filter { !it.isDir && it.dirPath == currentDir.value }.sortedWith(FileNewestFirstComparator())
    // The row holders share the screen's state holders, so an action taken in a row opens the
    // matching dialog below.
    val dirRow = OfflineDirItemContent(dirs, revealedUri, renameTarget, renameText, moveTarget, deleteTarget, currentDir)
    val fileRow = OfflineFileItemContent(
        files, context, files, revealedUri, renameTarget, renameText, moveTarget, deleteTarget,
        installTarget, previewImages, previewIndex, previewVideo,
    )

    Column(Modifier.fillMaxSize().background(tvBg).padding(horizontal = 48.dp, vertical = 24.dp)) {
        TvTopBar("离线缓存", onBack) {
            Box(
                Modifier.tvFocusableGhost().clickable { newDirText.value = ""; showNewDir.value = true }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) { Text("新建文件夹", color = tvTextPrimary, fontSize = 15.sp) }
        }
        CompositionLocalProvider(LocalContentColor provides tvTextSecondary) {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) { RelPathText("/" + currentDir.value) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            if (currentDir.value.isNotEmpty()) item { UpRowItem(revealedUri, currentDir) }
            // The "d_" and "f_" prefixes keep a folder and a file from sharing a key in the one
            // LazyColumn. Folders are keyed by path and files by uri.
            items(dirs.size, key = { "d_" + OfflineFiles.pathOf(dirs[it]) }) { with(dirRow) { Item(it) } }
            items(files.size, key = { "f_" + files[it].uri }) { with(fileRow) { Item(it) } }
            if (dirs.isEmpty() && files.isEmpty()) {
                item { Text("暂无离线文件，网页中下载的文件会出现在这里", color = tvTextSecondary, modifier = Modifier.padding(20.dp)) }
            }
        }
    }

    renameTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            title = { Text("重命名") },
            properties = DialogProperties(usePlatformDefaultWidth = false),
            text = { OutlinedTextField(renameText.value, { renameText.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { runOk("重命名失败：名称无效或已存在", renameTarget) { confirmRenameOk(target, context, renameText) } }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { renameTarget.value = null }) { with(cancelLabel) { Label() } } },
        )
    }

    moveTarget.value?.let { target ->
        val own = OfflineFiles.pathOf(target)
        // Offers the root "" plus every folder path, sorted. When the entry being moved is a
        // folder, that folder and everything under it are left out: moving "a" drops "a" and "a/b"
        // but keeps "ab", because the check looks for the prefix "a/".
        val targets = listOf("") + entries.filter { it.isDir }.map { OfflineFiles.pathOf(it) }
            .filter { !target.isDir || (it != own && !it.startsWith("$own/")) }.sorted()
        AlertDialog(
            onDismissRequest = { moveTarget.value = null },
            title = { Text("移动「${target.name}」到") },
            text = {
                Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    // Each folder is its own button, and choosing one runs the move at once.
                    // confirmButton is therefore left empty.
                    for (dir in targets) {
                        TextButton(
                            onClick = { runOk("移动失败：目标中已有同名项", moveTarget) { moveEntryOk(target, context, dir) } },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("/$dir", Modifier.fillMaxWidth()) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { moveTarget.value = null }) { with(cancelLabel) { Label() } } },
        )
    }

    // Folders get a different message, warning that their contents are deleted too.
    deleteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("删除") },
            text = { Text(if (target.isDir) "确定删除文件夹「${target.name}」及其中的全部文件？" else "确定删除「${target.name}」？") },
            confirmButton = {
                TextButton(onClick = { runOk("删除失败", deleteTarget) { confirmDeleteOk(target, context) } }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { with(cancelLabel) { Label() } } },
        )
    }

    // runOk gets no target here, so the block itself closes the dialog, and only when createDirOk
    // returns true.
    if (showNewDir.value) {
        AlertDialog(
            onDismissRequest = { showNewDir.value = false },
            title = { Text("新建文件夹") },
            properties = DialogProperties(usePlatformDefaultWidth = false),
            text = { OutlinedTextField(newDirText.value, { newDirText.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    runOk("新建失败：名称无效或已存在", null) { createDirOk(context, newDirText, currentDir).also { if (it) showNewDir.value = false } }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showNewDir.value = false }) { with(cancelLabel) { Label() } } },
        )
    }

    // Install clears the target and hands the entry to OfflineFiles.open without going through
    // runOk, so the list is not reloaded.
    installTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { installTarget.value = null },
            title = { Text("安装") },
            text = { Text("是否安装「${target.name}」？") },
            confirmButton = { TextButton(onClick = { installTarget.value = null; OfflineFiles.open(context, target) }) { Text("安装") } },
            dismissButton = { TextButton(onClick = { installTarget.value = null }) { with(cancelLabel) { Label() } } },
        )
    }

    if (previewImages.value.isNotEmpty()) {
        Dialog(onDismissRequest = { previewImages.value = emptyList() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // While this dialog is composed, the status bar is turned black. It goes back to the
            // screen-level color captured here when the dialog closes.
            DisposableEffect(Unit) {
                val window = (context as? Activity)?.window
                val restore = StatusBarColorRestorer(window, window?.statusBarColor)
                window?.statusBarColor = Color.Black.toArgb()
                restore
            }
            // previewIndex only sets the first page when the pager state is created, and swipes do
            // not write back to it. The page count is read through the lambda, so it follows the
            // list size.
            val pager = rememberPagerState(previewIndex.value) { previewImages.value.size }
            val page = PreviewPagerPage(previewImages)
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                HorizontalPager(pager, Modifier.fillMaxSize()) { with(page) { Page(it) } }
                // The caption shows a 1-based position, so the first of 3 images reads "1/3".
                // getOrNull keeps it from failing if the current page lies outside the list.
                Text(
                    "${pager.currentPage + 1}/${previewImages.value.size}  ${previewImages.value.getOrNull(pager.currentPage)?.name.orEmpty()}",
                    color = Color.White, fontSize = 13.sp,
                    modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter).padding(bottom = 20.dp),
                )
            }
        }
    }

    previewVideo.value?.let { video ->
        Dialog(onDismissRequest = { previewVideo.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Built once per video uri, so recompositions reuse the same player, which starts
            // playing as soon as it is prepared.
            val player = remember(video.uri) {
                ExoPlayer.Builder(context).build().apply {
                    setMediaItem(MediaItem.fromUri(OfflineFiles.contentUri(context, video)))
                    prepare()
                    playWhenReady = true
                }
            }
            // Keyed on player, so the effect from VideoPlayerReleaseEffect is disposed when the
            // dialog closes or a new player replaces this one.
            DisposableEffect(player) { VideoPlayerReleaseEffect(player) }
            // The factory runs once per view, attaching the remembered player and turning on the
            // built-in playback controls.
            AndroidView(
                factory = { PlayerView(it).apply { this.player = player; useController = true } },
                modifier = Modifier.fillMaxSize().background(Color.Black),
            )
        }
    }
}
