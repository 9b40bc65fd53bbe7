/*
 * Shows a TV settings form for two server addresses kept in Prefs, and saves them after checking
 * the server address. Both fields start from the trimmed stored values and live in remembered
 * state, along with an error message and a flag for the confirm dialog. Pressing Save checks the
 * server address with AutoLogin.isServerConfigured and then checks that it ends in /upload. A
 * valid address is saved at once, and one without the suffix opens the confirm dialog. Every save
 * goes through doSave, which writes both prefs, starts AppKey.refresh, shows a toast and calls
 * onBack.
 */
package com.rennono.nasagant.ui.tv

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.AppKey
import com.rennono.nasagant.net.AutoLogin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 电视端轻量服务器配置：自动登录链路所需的 serverUrl + jellyfinUrl */
@Composable
fun TvSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stored values are read only when this state is first remembered, so later changes to
    // Prefs do not reach the fields while the screen stays in composition.
    var serverUrl by remember { mutableStateOf(Prefs.get(context, "serverUrl", "").trim()) }
    var jellyfinUrl by remember { mutableStateOf(Prefs.get(context, "jellyfinUrl", "").trim()) }
    // An empty string means no error. Any other text marks the server field as an error and is
    // shown in red below the hint.
    var error by remember { mutableStateOf("") }
    var showUploadConfirm by remember { mutableStateOf(false) }

    // doSave performs no checks of its own, so callers must validate first. It writes the trimmed
    // field text, so surrounding spaces are never stored.
    fun doSave() {
        Prefs.set(context, "serverUrl", serverUrl.trim())
        Prefs.set(context, "jellyfinUrl", jellyfinUrl.trim())
        // The refresh runs in the screen's coroutine scope, so the toast and onBack() run without
        // waiting for it to finish.
        scope.launch { AppKey.refresh(context) }
        Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
        onBack()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tvBg)
            .padding(horizontal = 48.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        TvTopBar("系统设置", onBack)
        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = serverUrl,
            onValueChange = { serverUrl = it; error = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("服务器URL") },
            placeholder = { Text("http://nas.example:9000/upload") },
            isError = error.isNotEmpty(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = tvTextPrimary, unfocusedTextColor = tvTextPrimary,
                focusedBorderColor = tvAccent, unfocusedBorderColor = tvTextSecondary,
                focusedLabelColor = tvAccent, unfocusedLabelColor = tvTextSecondary,
                cursorColor = tvAccent,
            ),
        )
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = jellyfinUrl,
            onValueChange = { jellyfinUrl = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Jellyfin URL") },
            placeholder = { Text("http://nas.example:8096") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = tvTextPrimary, unfocusedTextColor = tvTextPrimary,
                focusedBorderColor = tvAccent, unfocusedBorderColor = tvTextSecondary,
                focusedLabelColor = tvAccent, unfocusedLabelColor = tvTextSecondary,
                cursorColor = tvAccent,
            ),
        )

        Spacer(Modifier.height(12.dp))
        Text(
            "服务器URL为手机版同款地址（含/upload后缀），可通过「我的-扫码配对」自动获取",
            color = tvTextSecondary, fontSize = 13.sp,
        )
        if (error.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(error, color = tvDanger, fontSize = 13.sp)
        }

        Spacer(Modifier.height(28.dp))
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .tvFocusable()
                .size(180.dp, 52.dp)
                .clickable {
                    val sUrl = serverUrl.trim()
                    // A failed check sets the error text and stops, so nothing is saved and no
                    // dialog opens.
                    if (!AutoLogin.isServerConfigured(sUrl)) {
                        error = "服务器URL格式有误，需以 http(s):// 开头"
                        return@clickable
                    }
                    // Trailing slashes are ignored and the letter case is too, so an address
                    // ending in "/UPLOAD//" counts as having the suffix.
                    if (!sUrl.trimEnd('/').endsWith("/upload", ignoreCase = true)) {
                        showUploadConfirm = true
                        return@clickable
                    }
                    doSave()
                },
        ) {
            Text("保存", color = tvAccent, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    }

    // The dialog only appears for a URL that passed the format check but lacks the /upload suffix.
    // Confirming appends /upload to the field text before doSave(), and dismissing leaves both
    // fields unchanged.
    if (showUploadConfirm) {
        AlertDialog(
            onDismissRequest = { showUploadConfirm = false },
            confirmButton = {
                TextButton(onClick = { showUploadConfirm = false; serverUrl = serverUrl.trim().trimEnd('/') + "/upload"; doSave() }) {
                    Text("自动添加并保存", color = tvAccent, fontWeight = FontWeight.Medium)
                }
            },
            dismissButton = {
                TextButton(onClick = { showUploadConfirm = false }) {
                    Text("取消", color = tvTextSecondary)
                }
            },
            title = {
                Text("服务器地址缺少 /upload", fontWeight = FontWeight.Bold, color = tvTextPrimary)
            },
            text = {
                Text(
                    "当前地址未以 /upload 结尾，登录和上传功能将无法使用。\n是否自动在末尾添加 /upload？\n\n示例：http://example.com:9000 → http://example.com:9000/upload",
                    color = tvTextPrimary, lineHeight = 20.sp,
                )
            },
        )
    }
}
