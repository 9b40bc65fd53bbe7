package com.rennono.nasagant.wkdemo

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

/**
 * WkDemo 相关的 Compose UI 组件。
 */

/**
 * WkDemo 通用授权弹窗。
 *
 * @param message 自定义弹窗消息内容（由调用方提供）。
 * @param onConsent 用户同意回调。
 * @param onDecline 用户拒绝回调。
 */
@Composable
fun WkDemoConsentDialog(
    message: String,
    onConsent: () -> Unit,
    onDecline: () -> Unit
) {
    // onDismissRequest is empty, so tapping outside or pressing back does not close the dialog;
    // only the two buttons do.
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            TextButton(onClick = onConsent) { Text("同意") }
        },
        dismissButton = {
            TextButton(onClick = onDecline) { Text("拒绝") }
        },
        title = { Text("开启本地demo服务") },
        text = {
            Text(text = message)
        }
    )
}

/**
 * WkDemo 启动时提示。
 *
 * 在 App 启动时延迟检查是否需要开启本地 demo 服务，
 * 若需要则弹出同意/拒绝对话框。
 *
 * @param delayMs 启动后延迟多少毫秒弹出，默认 600ms。
 */
@Composable
fun WkDemoLaunchConsent(delayMs: Long = 600) {
    val ctx = LocalContext.current
    // Saved across activity recreation: the helper still holds the prompt open, so it must show again.
    var visible by rememberSaveable { mutableStateOf(false) }

    // Keyed on Unit, so the delay and check run once when this enters composition; a later change
    // to delayMs or ctx does not restart it, and the first ctx is used.
    LaunchedEffect(Unit) {
        delay(delayMs)
        // The dialog appears only when requestLaunchConsent returns true (or it was showing before
        // a recreation); while the delay is pending, nothing is shown.
        visible = visible || WkDemoHelper.requestLaunchConsent(ctx)
    }

    if (visible) {
        // Each button hides the dialog before calling the helper, so it closes whichever choice is
        // made.
        WkDemoConsentDialog(
            message = "检测到服务器URL为本地demo地址，是否开启本地demo服务？\n\n" +
                "· 文件保存在应用沙箱，卸载应用或大版本更新会导致数据丢失，仅限功能体验\n" +
                "· 服务在本机后台运行，会占用少量手机资源",
            onConsent = {
                visible = false
                WkDemoHelper.consentAndStart(ctx)
            },
            onDecline = {
                visible = false
                WkDemoHelper.declineLaunchConsent()
            }
        )
    }
}

/**
 * WkDemo 开启确认弹窗。
 *
 * @param onOpen 确认打开回调。
 * @param onCancel 取消回调。
 */
@Composable
fun WkDemoEntryStartDialog(
    onOpen: () -> Unit,
    onCancel: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            TextButton(onClick = onOpen) { Text("打开") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("取消") }
        },
        title = { Text("开启本地demo服务") },
        text = { Text("请确认已开启本地demo服务，以下为demo地址，\n点击“打开”后将访问demo地址") }
    )
}

/**
 * WkDemo 上传确认弹窗。
 *
 * @param onConfirm 确认回调。
 * @param onCancel 取消回调。
 */
@Composable
fun WkDemoUploadConfirmDialog(
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("确定") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("取消") }
        },
        title = { Text("确定上传") },
        text = { Text("请选择上传的txt文件？") }
    )
}

/**
 * WkDemo 转发/传输确认弹窗。
 *
 * @param onConfirm 确认回调。
 * @param onCancel 取消回调。
 */
@Composable
fun WkDemoForwardConfirmDialog(
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("转发") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("取消") }
        },
        title = { Text("文件数据传输") },
        text = { Text("选择文件已准备就绪，开始数据传输？") }
    )
}

/**
 * WkDemo 连接确认弹窗。
 *
 * @param onConfirm 确认回调。
 * @param onCancel 取消回调。
 */
@Composable
fun WkDemoConnectConfirmDialog(
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    // The confirm button disconnects, so onConfirm must perform the disconnect and onCancel keeps
    // the connection.
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("断开连接") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("取消") }
        },
        title = { Text("当前连接成功") },
        text = { Text("NAS已连接，是否断开连接？") }
    )
}
