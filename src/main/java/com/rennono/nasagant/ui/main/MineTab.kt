/*
 * Renders the "Mine" tab: a scan button, a profile card, a card of service rows that only forward
 * clicks to caller callbacks, and footer text. When it enters composition, a LaunchedEffect
 * refreshes the profile through ProfileSync. For a bound account it also loads reminder plans from
 * PushRepo, shows their count and passes them to ReminderScheduler. The profile card opens
 * ProfileEditDialog only when UniqueCode reports no binding. That dialog downsamples a picked
 * image with decodeScaledBitmap and returns a nickname and bitmap, which MineTab saves in a
 * coroutine and then rereads from the cache. UpdateHostDialog edits a host string that MineTab
 * stores in Prefs under "updateHost".
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.R
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.ClubUnread
import com.rennono.nasagant.net.ProfileSync
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.net.Reward
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.push.ReminderScheduler
import com.rennono.nasagant.ui.scan.rememberPairScanLauncher
import com.rennono.nasagant.ui.theme.brandBlue
import com.rennono.nasagant.ui.theme.cardBg
import com.rennono.nasagant.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Navigation is left to the caller: each row only invokes one of these callbacks. onOpenClub
 * receives either a built notifications URL or null, and onOpenService receives a fixed integer
 * per row.
 */
@Composable
fun MineTab(
    modifier: Modifier = Modifier,
    onOpenSettings: () -> Unit,
    onOpenService: (Int) -> Unit,
    onScanResult: (String) -> Unit = {},
    onBindAccount: () -> Unit = {},
    onReward: () -> Unit = {},
    onFeedback: () -> Unit = {},
    onOpenClub: (String?) -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val darkTheme = isSystemInDarkTheme()
    // The page background is a fixed pair of colours chosen by the system dark setting, not taken
    // from MaterialTheme, while the cards use the theme surface colour.
    val bgColor = if (darkTheme) Color(0xFF111318) else Color(0xFFF1F3F5)
    val profileCardBg = MaterialTheme.colorScheme.surface
    // Both start from cache reads so the first frame already shows the stored profile before the
    // refresh below finishes. Because they are remembered, they change only through the
    // assignments in the effect and in the save callback.
    var nickname by remember { mutableStateOf(ProfileSync.cachedNickname(ctx)) }
    var avatar by remember { mutableStateOf(ProfileSync.memoryAvatar(ctx)) }
    // Not remembered, so it is read again on every recomposition; the card's click branch and
    // subtitle follow whatever UniqueCode reports at that time.
    val bound = UniqueCode.isBound(ctx)
    var showProfileEdit by remember { mutableStateOf(false) }
    // Stays 0 unless the effect finds a bound account with a non-empty uid; the reminder row shows
    // it as "<n>条提醒".
    var reminderCount by remember { mutableStateOf(0) }
    var showHostDialog by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once each time MineTab enters composition, not on recompositions.
    // refresh runs before the cachedNickname read so that read sees the refreshed value.
    LaunchedEffect(Unit) {
        ProfileSync.refresh(ctx)
        nickname = ProfileSync.cachedNickname(ctx)
        // If loadAvatar yields null, the avatar already on screen is kept rather than cleared.
        avatar = ProfileSync.loadAvatar(ctx) ?: avatar
        // The binding is checked again when the effect runs, instead of using the bound value
        // captured during composition.
        if (UniqueCode.isBound(ctx)) {
            val uid = PushRepo.accountUid(ctx)
            if (uid.isNotEmpty()) {
                val all = PushRepo.listPlans(ctx, uid)
                reminderCount = all.size
                // The whole list from listPlans goes to the scheduler, and the displayed count is
                // that same list's size, so the two always agree.
                ReminderScheduler.reschedule(ctx, all)
            }
        }
    }
    // 「扫一扫」扫码配对
    val scan = rememberPairScanLauncher { result -> onScanResult(result) }
    // The header image is a sibling drawn before the scrolling Column. It therefore stays fixed
    // behind the content while the content scrolls over it.
    Box(
        modifier
            .fillMaxSize()
            .background(bgColor)
    ) {
        // 顶部背景图
        Image(
            painter = painterResource(R.drawable.bg_mine_top),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(200.dp),
            contentScale = ContentScale.Crop,
        )
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Box(Modifier.fillMaxWidth()) {
                TabTitle("我的", Modifier.fillMaxWidth())
                // Aligned to the end of the same Box as the title, so the scan button overlays the
                // title row instead of taking its own line. The ripple is clipped to a circle by
                // the clip placed before clickable.
                Row(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 12.dp)
                        .clip(CircleShape)
                        .clickable { scan() }
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_scan_simple),
                        contentDescription = "扫一扫",
                        modifier = Modifier.size(24.dp),
                        tint = if (darkTheme) Color(0xFFB3B3B3) else Color(0xFF333333)
                    )
                }
            }

            // 用户信息卡及下方内容
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(profileCardBg)
                        .clickable {
                            // Bound accounts only get a toast, and the edit dialog is reachable
                            // only while unbound. For example, with an empty cached nickname and
                            // an empty "harmonyUid" pref, the toast shows just the plain bound
                            // message.
                            if (bound) {
                                val name = ProfileSync.cachedNickname(ctx)
                                    .ifEmpty { Prefs.get(ctx, "harmonyUid", "") }
                                Toast.makeText(
                                    ctx,
                                    if (name.isEmpty()) "当前已绑定鸿蒙账号"
                                    else "当前已绑定鸿蒙账号：$name",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else showProfileEdit = true
                        }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With no avatar bitmap, a 48dp circle with a person icon takes the same
                    // space, so the text column does not shift.
                    if (avatar != null) {
                        Image(
                            avatar!!.asImageBitmap(),
                            "头像",
                            Modifier.size(48.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(
                            Modifier.size(48.dp).background(cardBg, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Filled.Person, null, Modifier.size(28.dp),
                                tint = brandBlue
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // An empty nickname shows the fixed "NAS用户" label instead.
                        Text(
                            nickname.ifEmpty { "NAS用户" },
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.height(2.dp))
                        // The subtitle tells unbound users that tapping the card edits their
                        // profile, matching the click branch above.
                        Text(
                            if (bound) "让文件在设备与NAS之间自由流转" else "点击设置头像与昵称",
                            fontSize = 12.sp,
                            color = textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))

                // 卡片容器：常用服务
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(horizontal = 12.dp)
                ) {
                    Text(
                        "常用服务",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp)
                    )

                    // Rows are listed top to bottom in display order. Every row keeps its default
                    // divider except the last one shown.
                    MinePngRow(R.drawable.ic_mine_setting, "系统设置", {}) { onOpenSettings() }
                    MineIconRow(R.drawable.ic_mine_link, "账号绑定", subtitle = null, onClick = { onBindAccount() })
                    MinePngRow(R.drawable.ic_activities, "沙龙互动", {}) {
                        // ClubUnread.unread is read at click time. With unread items, the URL
                        // carries the encoded current unique code and a millisecond timestamp, so
                        // every opened URL is distinct. With none, null lets the caller choose its
                        // default page.
                        if (ClubUnread.unread > 0) {
                            onOpenClub("https://club.example/club/bind_phone.php?user=" + Uri.encode(UniqueCode.currentCode(ctx)) + "&tab=notifications&_t=" + System.currentTimeMillis())
                        } else {
                            onOpenClub(null)
                        }
                    }
                    // The trailing slot shows reminderCount. It reads 0 until the launch effect
                    // has loaded the plans.
                    MinePngRow(R.drawable.ic_mine_reminder, "消息提醒", { MineDescText("${reminderCount}条提醒") }) { onOpenService(18) }
                    MinePngRow(R.drawable.ic_mine_message, "推送消息", {}) { onOpenService(24) }
                    MinePngRow(R.drawable.ic_mine_feedback, "意见反馈", {}) { onFeedback() }
                    // Its divider appears only when the reward row follows it, so the last visible
                    // row never ends with a separator.
                    MinePngRow(R.drawable.ic_mine_about, "关于我们", {}, showDivider = Reward.enabled, onClick = { onOpenService(16) })
                    if (Reward.enabled) {
                        MinePngRow(R.drawable.ic_mine_reward, "打赏", {}, showDivider = true, onClick = onReward)
                    }

                    Spacer(Modifier.height(4.dp))
                }

                // runCatching discards any failure from startActivity, such as no app able to view
                // the link. NEW_TASK is added because the start comes from a plain Context.
                Text("服务备案号：陕ICP备2025073820号-3A", Modifier.padding(top=12.dp,bottom=12.dp).clickable{
                    runCatching{ctx.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("https://beian.miit.gov.cn/")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))}
                }, fontSize=12.sp, color=textSecondary)
                Text("正式版 1.0.13", Modifier.fillMaxWidth().padding(bottom=12.dp), fontSize=12.sp,
                    color=MaterialTheme.colorScheme.onSurface.copy(alpha=0.3f), textAlign=TextAlign.Center)
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // 修改头像昵称弹窗
    if (showProfileEdit) {
        // Seeded with the current nickname and avatar. The dialog remembers its own copies, so
        // edits stay local until Save is pressed.
        ProfileEditDialog(
            initialNickname = nickname,
            initialAvatar = avatar,
            onDismiss = { showProfileEdit = false },
            onSave = { n, bmp ->
                scope.launch {
                    // A null bitmap means no new image was picked, so only the nickname is saved
                    // and the existing avatar is left alone.
                    if (bmp != null) {
                        ProfileSync.saveProfile(ctx, bmp, n)
                    } else {
                        ProfileSync.saveNickname(ctx, n)
                    }
                    // State is reread from ProfileSync, not from the dialog's values, so the card
                    // shows what was actually stored. The dialog closes only after the save calls
                    // return, so it stays visible while the save runs.
                    nickname = ProfileSync.cachedNickname(ctx)
                    avatar = ProfileSync.memoryAvatar(ctx) ?: ProfileSync.loadAvatar(ctx)
                    showProfileEdit = false
                }
            }
        )
    }

    if (showHostDialog) {
        // Read on each recomposition while the dialog is shown, but UpdateHostDialog only uses it
        // to seed its remembered text once.
        val currentHost = Prefs.updateHost(ctx)
        UpdateHostDialog(
            initialHost = currentHost,
            onDismiss = { showHostDialog = false },
            onSave = { host ->
                Prefs.set(ctx, "updateHost", host.trim())
                showHostDialog = false
                Toast.makeText(ctx, "更新域名已保存", Toast.LENGTH_SHORT).show()
            }
        )
    }
}

/**
 * Trailing detail text for a service row, shown at 60% of the surface text colour.
 */
@Composable
private fun MineDescText(text: String) {
    Text(
        text,
        fontSize = 14.sp,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/** 行间分隔线，左侧缩进 40dp */
@Composable
private fun MineRowDivider() {
    val darkTheme = isSystemInDarkTheme()
    HorizontalDivider(
        modifier = Modifier.padding(start = 40.dp),
        thickness = 1.dp,
        color = (if (darkTheme) Color.White else Color.Black).copy(alpha = 0.05f)
    )
}

/** 右侧箭头 › */
@Composable
private fun MineChevron() {
    // The AutoMirrored variant flips in right-to-left layouts, so the arrow always points toward
    // the row's trailing edge.
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
        Modifier.size(width = 14.dp, height = 24.dp),
        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
    )
}

/** 我的-服务行（图片图标版） */
@Composable
private fun MinePngRow(
    icon: Int, title: String, content: @Composable () -> Unit,
    showDivider: Boolean = true, onClick: () -> Unit
) {
    // The weighted Spacer takes all free width, pushing the content slot and chevron to the
    // trailing edge. An empty content lambda leaves only the chevron.
    Column {
        Row(
            Modifier.fillMaxWidth().height(56.dp).clickable { onClick() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(painterResource(icon), null, Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.weight(1f))
            content()
            Spacer(Modifier.width(4.dp))
            MineChevron()
        }
        if (showDivider) MineRowDivider()
    }
}

/**
 * Same row layout as MinePngRow, but with an optional subtitle instead of a content slot. It
 * switches to combinedClickable when a long-click handler is given.
 */
@Composable
private fun MineIconRow(
    icon: Int, title: String, onClick: () -> Unit,
    subtitle: String? = null,
    onLongClick: (() -> Unit)? = null,
    showDivider: Boolean = true
) {
    Column {
        // let runs on the Column scope only to compute the modifier in one expression. The plain
        // clickable is used when there is no long-click handler, so single taps behave as in
        // MinePngRow.
        let {
            val modifier = Modifier.fillMaxWidth().height(56.dp)
            if (onLongClick != null) modifier.combinedClickable(
                onClick = onClick, onLongClick = onLongClick
            ) else modifier.clickable { onClick() }
        }.let { mod ->
            Row(mod, verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(icon), null, Modifier.size(24.dp))
                Spacer(Modifier.width(12.dp))
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.weight(1f))
                // A null subtitle drops both the text and its 6dp gap, so the chevron sits at the
                // end alone.
                if (subtitle != null) {
                    Text(
                        subtitle, fontSize = 12.sp, color = textSecondary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(6.dp))
                }
                MineChevron()
            }
        }
        if (showDivider) MineRowDivider()
    }
}

/** 修改头像昵称：头像圆 + 昵称输入 */
@Composable
private fun ProfileEditDialog(
    initialNickname: String, initialAvatar: Bitmap?, onDismiss: () -> Unit,
    onSave: (nickname: String, avatar: Bitmap?) -> Unit
) {
    val ctx = LocalContext.current
    // Seeded from initialNickname once, so later changes to it do not overwrite what the user has typed.
    var nickname by remember { mutableStateOf(initialNickname) }
    // Stays null until an image is picked and decoded. Passing it unchanged to onSave tells the
    // caller whether a new avatar exists.
    var picked by remember { mutableStateOf<Bitmap?>(null) }
    // A cancelled picker returns a null uri and keeps the previous pick. A failed decode sets
    // picked back to null, and the preview then falls back to the initial avatar.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) picked = decodeScaledBitmap(ctx, uri)
    }
    // Save is enabled only for a non-blank nickname, so onSave never receives an empty or
    // whitespace-only name.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSave(nickname, picked) },
                enabled = nickname.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = brandBlue)
            ) { Text("保存") }
        },
        dismissButton = { Button(onClick = onDismiss) { Text("取消") } },
        title = { },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The preview prefers the freshly picked bitmap, then the current avatar, then
                    // the placeholder circle.
                    val preview = picked ?: initialAvatar
                    if (preview != null) {
                        Image(
                            preview.asImageBitmap(), "头像预览",
                            Modifier.size(48.dp).clip(CircleShape), contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(
                            Modifier.size(48.dp).background(cardBg, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Filled.Person, null, Modifier.size(28.dp),
                                tint = brandBlue
                            )
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    // ImageOnly limits the system picker to images, so the decode step never
                    // receives video.
                    OutlinedButton(onClick = {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) { Text("选择头像") }
                }
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = nickname, onValueChange = { nickname = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("昵称") },
                    singleLine = true
                )
            }
        }
    )
}

/**
 * Decodes in two passes: first only the bounds, then the full image with a power-of-two
 * inSampleSize. Any exception, including an unreadable stream, yields null.
 */
private fun decodeScaledBitmap(ctx: Context, uri: Uri): Bitmap? = try {
    // inJustDecodeBounds fills outWidth and outHeight without allocating pixels. The stream is
    // read once for this and opened again for the real decode.
    val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
    val maxSide = 512; var sample = 1
    // Doubles the sample only while both sides would still be at least 512 after another halving.
    // For 4000x3000: sample 1 gives 2000/1500 so it becomes 2; sample 2 gives 1000/750 so it
    // becomes 4; sample 4 gives 500 for width, so the loop stops and the bitmap decodes at about
    // 1000x750. Images under 1024 on either side keep sample 1.
    while (opt.outWidth / (sample * 2) >= maxSide && opt.outHeight / (sample * 2) >= maxSide) sample *= 2
    ctx.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
} catch (e: Exception) { null }

/**
 * The returned text is passed to onSave raw; the caller trims it before storing. The preview below
 * only normalises it for display.
 */
@Composable
private fun UpdateHostDialog(
    initialHost: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // Seeded once, so later changes to initialHost do not overwrite the user's typing.
    var host by remember { mutableStateOf(initialHost) }
    val preview = host.trim().removePrefix("http://").removePrefix("https://").trimEnd('/')
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onSave(host) }, colors = ButtonDefaults.buttonColors(containerColor = brandBlue)) { Text("保存") }
        },
        dismissButton = { Button(onClick = onDismiss) { Text("取消") } },
        title = { },
        text = {
            Column {
                OutlinedTextField(
                    value = host,
                    onValueChange = { host = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("更新域名") },
                    singleLine = true
                )
                Spacer(Modifier.height(10.dp))
                Text("更新包地址：", fontSize = 12.sp, color = textSecondary)
                // An empty field falls back to initialHost in the preview, so the line always
                // shows some host. The result is cut off after two lines.
                Text(
                    "http://${preview.ifEmpty { initialHost }}/download?path=数据共享/临时目录/app-debug.apk",
                    fontSize = 12.sp,
                    color = textSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(6.dp))
                Text("清空后保存恢复默认域名", fontSize = 12.sp, color = textSecondary)
            }
        }
    )
}
