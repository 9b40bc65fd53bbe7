/*
 * A composable feedback form keeps the feedback text and a contact field in remembered state and
 * rejects blank feedback. It sends both values to a remote endpoint off the main thread through
 * the shared App.okHttp client. A submitting flag disables the button and blocks repeat taps while
 * a request is in flight. Success raises a dialog whose confirm button leaves through onBack, and
 * failure shows a toast. All state is held with remember, so it survives recomposition but resets
 * when the screen leaves composition.
 */
package com.rennono.nasagant.ui.push

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennono.nasagant.App
import com.rennono.nasagant.ui.common.AppTopBar
import com.rennono.nasagant.ui.theme.isAppDarkTheme
import com.rennono.nasagant.ui.theme.textSecondary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    // The context is captured for the toasts shown later inside the coroutine. The scope belongs
    // to this composition, so leaving the screen cancels a pending submit coroutine.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var feedbackContent by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var showSuccess by remember { mutableStateOf(false) }

    val dark = isAppDarkTheme()
    // The background follows the app's own dark-theme check, picking one of two fixed colours.
    val scaffoldBg = if (dark) Color(0xFF111318) else Color(0xFFF1F3F5)

    Scaffold(topBar = { AppTopBar("意见反馈", onBack) }, containerColor = scaffoldBg) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This marker flags the feedback field as the required one; the contact field has
                // no marker and is never checked.
                Text("*", color = Color(0xFFDB6B42), fontSize = 12.sp)
                Spacer(Modifier.width(2.dp))
                Text("反馈内容", color = textSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(4.dp))
            OutlinedTextField(
                value = feedbackContent,
                onValueChange = { feedbackContent = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(168.dp),
                placeholder = { Text("请输入反馈内容") },
                minLines = 5
            )
            Spacer(Modifier.height(12.dp))
            Text("手机号码或微信", color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("请输入手机号码或微信") },
                singleLine = true
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = {
                    if (feedbackContent.isBlank()) {
                        Toast.makeText(context, "请输入反馈内容", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    if (submitting) return@Button
                    submitting = true
                    val contact = phone
                    val content = feedbackContent
                    scope.launch {
                        // Feedback is sent as URL-encoded path segments of a GET request
                        val ok = withContext(Dispatchers.IO) {
                            try {
                                // Contact and content are joined with an underscore into one path
                                // segment. URLEncoder uses form encoding, so spaces become '+'
                                // rather than %20. For example, contact "a b" and content "hi"
                                // give "a+b_hi", and an empty contact gives a segment starting
                                // with "_".
                                val path = "${java.net.URLEncoder.encode("NAS助手", "UTF-8")}/${java.net.URLEncoder.encode(contact + "_" + content, "UTF-8")}"
                                val url = "https://api.feedback.example/feedback/$path"
                                // execute() blocks, which is why this runs on Dispatchers.IO. The
                                // body is read inside use so the response is consumed before it is
                                // closed. The result is isSuccessful, meaning a 2xx status.
                                App.okHttp.newCall(Request.Builder().url(url).get().build())
                                    .execute()
                                    .use { it.body?.string(); it.isSuccessful }
                            } catch (_: Exception) {
                                // Any exception, such as a network error or a bad URL, becomes
                                // false and leads to the failure toast.
                                false
                            }
                        }
                        // This runs on the composition scope after withContext returns, whether
                        // the request finished or threw. That clears the submitting guard; the
                        // success dialog shows only when the server accepted the feedback.
                        submitting = false
                        if (ok) showSuccess = true
                        else Toast.makeText(context, "提交失败，请检查网络", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF333333),
                    contentColor = Color.White
                )
            ) {
                // The label changes together with the disabled state, so the user sees that a
                // request is in flight.
                Text(
                    if (submitting) "提交中…" else "立即提交",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            Spacer(Modifier.height(32.dp))
        }
    }

    // onDismissRequest does nothing, so tapping outside the dialog or pressing back leaves it
    // open. Only the confirm button clears showSuccess and navigates back.
    if (showSuccess) {
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = {
                    showSuccess = false
                    onBack()
                }) { Text("确定") }
            },
            title = { Text("提交成功") },
            text = { Text("提交成功，请等待作者回复") }
        )
    }
}
