/*
 * Shows a remote media library as a category-filtered video grid for TV, with a full-screen player
 * and a long-press menu to like or favorite a video. When the screen is first composed, it fetches
 * an app key and then the library. If that fails, it tries once more after the demo-video step. It
 * then loads the like and favorite data, preferring the server copy over the local one. Several
 * values are held as State objects so the category, grid-item and dialog helpers can read and
 * change the same state. Picking a video builds an ExoPlayer playlist from the filtered list, and
 * key presses drive that player while the overlay has focus.
 */
package com.rennono.nasagant.ui.tv

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.rennono.nasagant.App
import com.rennono.nasagant.net.AppKey
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.MediaFeedRepo
import com.rennono.nasagant.net.UserData
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 电视版「家庭流媒体」：按分类展示媒体库视频网格。
 * 视频走 ExoPlayer（可控制条），OK 暂停/继续、左右快退快进、上下切换当前列表视频，返回键退出。
 */
@Composable
fun TvMediaFeedScreen(onBack: () -> Unit) {
    // The values used only here are plain delegated vars. Category, user data, app key, selection
    // and menu target are also kept as State objects, because the helper composables receive the
    // State itself and can change it.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var categories by remember { mutableStateOf(listOf<String>()) }
    val categoryState = remember { mutableStateOf("") }
    var category by categoryState
    var videos by remember { mutableStateOf(listOf<MediaEntry>()) }
    val userDataState = remember { mutableStateOf(UserData()) }
    var userData by userDataState
    val appKeyState = remember { mutableStateOf("") }
    var appKey by appKeyState
    val selectedState = remember { mutableStateOf<MediaEntry?>(null) }
    var selected by selectedState
    val menuTargetState = remember { mutableStateOf<MediaEntry?>(null) }
    var menuTarget by menuTargetState
    // Holds the pending upload job so the next change can cancel it. Only the newest change within
    // the delay window is uploaded.
    val flushJob = remember { mutableStateOf<Job?>(null) }

    /** 持久化赞/收藏到本地，并防抖 2 秒后上传到服务器 */
    fun persistUserData() {
        MediaFeedRepo.saveLocalUserData(context, userData)
        flushJob.value?.cancel()
        // The app's scope, so leaving the screen during the delay does not drop the upload.
        flushJob.value = App.applicationScope.launch {
            delay(2_000L)
            MediaFeedRepo.uploadUserData(context, userData, appKey)
        }
    }

    // Keyed on Unit, so the load runs once while the screen stays in composition. The app key is
    // fetched first because every repository call below takes it.
    LaunchedEffect(Unit) {
        loading = true
        appKey = AppKey.refresh(context)
        var library = MediaFeedRepo.loadMediaLibrary(context, appKey)
        if (library == null) {
            // 加载不到媒体库时，尝试放一段演示视频后重新加载
            if (MediaFeedRepo.ensureDemoVideo(context, appKey)) {
                library = MediaFeedRepo.loadMediaLibrary(context, appKey)
            }
        }
        if (library == null) {
            error = "加载失败，请检查服务器连接与「下载目录/家庭流媒体」目录"
        } else {
            categories = library.categories
            videos = library.videos
            // If the server download returns null, the locally saved copy is used instead.
            userData = MediaFeedRepo.downloadUserData(context, appKey)
                ?: MediaFeedRepo.loadLocalUserData(context)
        }
        // Cleared on both the success and failure paths, so the spinner always gives way to the
        // grid, the error or the empty message.
        loading = false
    }

    // Recomputed only when videos or category change. An empty category means no filter: with
    // category "" every video passes, and with category "A" only entries whose category is "A"
    // remain.
    val filtered = remember(videos, category) {
        videos.filter { category.isEmpty() || it.category == category }
    }

    // 播放中返回键关闭播放器
    val playing = selected
    // While nothing is playing this handler is disabled, so the back press reaches other handlers
    // instead.
    BackHandler(enabled = playing != null) { selected = null }
    Column(
        Modifier
            .fillMaxSize()
            .background(tvBg)
            .padding(horizontal = 40.dp, vertical = 24.dp),
    ) {
        TvTopBar("家庭流媒体", onBack)
        Spacer(Modifier.height(14.dp))
        if (categories.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The leading "" is the all-videos pill at index 0. It matches the filter rule
                // above, where an empty category shows everything.
                val allCats = listOf("") + categories
                // 当前分类只用 tvAccent 底色标出（tvFocusable 自带的卡片底色会盖住它）。
                items(allCats.size) { i -> CategoryPillContent(allCats, categoryState)(this, i) }
            }
            Spacer(Modifier.height(16.dp))
        }

        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = tvAccent)
            }
            error.isNotEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(error, color = tvDanger, fontSize = 16.sp)
            }
            filtered.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("该分类暂无视频", color = tvTextSecondary, fontSize = 15.sp)
            }
            else -> {
                // Fixed at 4 columns. Each cell is looked up by its index into the filtered list.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    items(filtered.size) { i ->
                        TvMediaFeedItemContent(filtered, appKeyState, userDataState, selectedState, menuTargetState)(this, i)
                    }
                }
            }
        }
    }

    // 长按菜单：点赞 / 收藏切换
    val menu = menuTarget
    if (menu != null) {
        // Both flags are read from the current userData when the dialog is composed, and each
        // button uses its flag to decide whether to add or remove the path.
        val liked = userData.likes.contains(menu.path)
        val favorited = userData.favorites.contains(menu.path)
        AlertDialog(
            onDismissRequest = { menuTarget = null },
            confirmButton = { TextButton(onClick = { menuTarget = null }) { Text("关闭") } },
            title = { Text(stripExt(menu.name), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    TextButton(onClick = {
                        userData = userData.copy(
                            likes = if (liked) userData.likes - menu.path else userData.likes + menu.path,
                        )
                        persistUserData()
                        menuTarget = null
                    }) { LikeLabel(liked)(this) }
                    TextButton(onClick = {
                        userData = userData.copy(
                            favorites = if (favorited) userData.favorites - menu.path else userData.favorites + menu.path,
                        )
                        persistUserData()
                        menuTarget = null
                    }) { FavoriteLabel(favorited)(this) }
                }
            },
        )
    }

    // Placed after the Column so the full-screen player draws over the grid and the dialog.
    if (playing != null) {
        // If the selected entry is not in the filtered list, indexOfFirst gives -1, and the clamp
        // starts playback at item 0 instead.
        val startIndex = filtered.indexOfFirst { it.path == playing.path }.coerceAtLeast(0)
        // 用 Media3 ExoPlayer 播放当前列表，从选中的视频开始
        val exo = remember(playing) {
            val ds = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
            ExoPlayer.Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(ds))
                .build().apply {
                    setMediaItems(filtered.map { MediaItem.fromUri(MediaFeedRepo.buildPreviewUrl(context, it.path, appKey)) }, startIndex, 0L)
                    prepare()
                    playWhenReady = true
                }
        }
        // Starts at the selected item's index and is keyed on playing, so each new selection
        // starts from its own index.
        val currentIndexState = remember(playing) { mutableIntStateOf(startIndex) }
        val currentIndex by currentIndexState
        // When the selection changes or playback closes, the listener is removed, so an old player
        // cannot update currentIndex, and the player is released (its audio stops).
        DisposableEffect(playing) {
            val listener = MediaIndexListener(exo, currentIndexState)
            exo.addListener(listener)
            TvMediaFeedPlayerDisposer(exo, listener)
        }
        // 全屏遮罩拿焦点，OK 暂停/继续，左右快退快进，上下切视频
        val focus = remember { FocusRequester() }
        // requestFocus throws if the requester is not yet attached to a node. The exception is
        // swallowed, and in that case focus simply stays where it was.
        LaunchedEffect(playing) { try { focus.requestFocus() } catch (_: Exception) {} }
        // Keyed on playing like the player, so the view always shows the current player and never
        // a released one.
        val playerView = remember(playing) {
            PlayerView(context).apply {
                this.player = exo
                useController = true
            }
        }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent { ev ->
                    if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (ev.key) {
                        Key.DirectionCenter, Key.Enter -> {
                            // Each branch first shows the controller, so the viewer sees the
                            // result of the press.
                            playerView.showController()
                            if (exo.isPlaying) exo.pause() else exo.play()
                            true
                        }
                        Key.DirectionLeft -> {
                            playerView.showController()
                            // Seeks back 10 seconds, clamped at zero: at 4 s it goes to 0, and at
                            // 25 s it goes to 15 s.
                            exo.seekTo((exo.currentPosition - 10_000L).coerceAtLeast(0L))
                            true
                        }
                        Key.DirectionRight -> {
                            playerView.showController()
                            // Seeks forward 10 seconds. There is no upper clamp here, so the
                            // player handles positions past the end.
                            exo.seekTo(exo.currentPosition + 10_000L)
                            true
                        }
                        Key.DirectionUp -> {
                            playerView.showController()
                            // At the first or last item nothing changes, but the key is still
                            // consumed so focus does not leave the overlay.
                            if (exo.hasPreviousMediaItem()) exo.seekToPreviousMediaItem()
                            true
                        }
                        Key.DirectionDown -> {
                            playerView.showController()
                            if (exo.hasNextMediaItem()) exo.seekToNextMediaItem()
                            true
                        }
                        else -> false
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            AndroidView(factory = { playerView }, modifier = Modifier.fillMaxSize())
            Text(
                text = filtered.getOrNull(currentIndex)?.name ?: playing.name,
                color = Color(0xCCFFFFFF),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0x66000000))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
            Text(
                text = "OK 暂停/继续 · 左右 快退/快进 · 上下 切换视频 · 返回键退出",
                color = Color(0x99FFFFFF),
                fontSize = 12.sp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0x66000000))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
    }
}

/**
 * One grid cell: a 16:9 thumbnail with duration and like/favorite badges, plus the name without
 * its extension. It loads the thumbnail and duration lazily for its entry.
 */
@Composable
internal fun TvVideoCell(
    entry: MediaEntry,
    appKey: String,
    liked: Boolean,
    favorited: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the path, so a cell reused for another entry starts from an empty thumbnail and a
    // zero duration.
    var thumb by remember(entry.path) { mutableStateOf<Bitmap?>(null) }
    var durationSec by remember(entry.path) { mutableStateOf(0) }
    // The null and zero checks skip refetching when only appKey changes after the data is loaded.
    // A failed duration fetch leaves 0, so it is tried again on the next key change.
    LaunchedEffect(entry.path, appKey) {
        if (thumb == null) thumb = MediaFeedRepo.loadThumbnail(context, entry.path, appKey)
        if (durationSec == 0) durationSec = MediaFeedRepo.fetchVideoMeta(context, entry.path, appKey)?.durationSec ?: 0
    }
    Column(
        Modifier
            .tvFocusable(RoundedCornerShape(10.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(6.dp),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF232A33)),
        ) {
            thumb?.let {
                Image(bitmap = it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // A duration of 0 means unknown, so the badge is hidden.
            if (durationSec > 0) {
                Text(
                    formatTime(durationSec.toLong()),
                    color = Color.White, fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp)
                        .clip(RoundedCornerShape(4.dp)).background(Color(0x88000000))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
            // 点赞 / 收藏角标小图标
            if (liked || favorited) {
                Row(
                    Modifier.align(Alignment.TopEnd).padding(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (liked) Text("♥", color = Color(0xFFFE2C55), fontSize = 13.sp)
                    if (favorited) Text("★", color = Color(0xFFFFD75E), fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(text = stripExt(entry.name), color = tvTextPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Formats seconds as minutes:seconds with a two-digit seconds part and no hours field. For
 * example, 125 becomes "2:05" and 3725 becomes "62:05"; negative input becomes "0:00".
 */
private fun formatTime(sec: Long): String {
    val s = sec.coerceAtLeast(0); return "${s / 60}:${if (s % 60 < 10) "0" else ""}${s % 60}"
}

/**
 * Cuts at the last dot only when it is not the first character. For example, "clip.mp4" becomes
 * "clip", "a.b.mp4" becomes "a.b", and ".mp4" and "clip" stay unchanged.
 */
private fun stripExt(name: String): String {
    val i = name.lastIndexOf('.'); return if (i > 0) name.substring(0, i) else name
}
