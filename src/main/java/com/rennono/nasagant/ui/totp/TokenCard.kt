package com.rennono.nasagant.ui.totp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.net.TotpRepo
import com.rennono.nasagant.net.TotpToken
import com.rennono.nasagant.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * 令牌卡片：当前验证码 + 本周期剩余秒数；点击复制，右滑编辑，左滑删除（滑动后卡片弹回）。
 */
@Composable
internal fun TokenCard(
    token: TotpToken,
    nowSec: Long,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val dismissState = rememberSwipeToDismissBoxState()
    LaunchedEffect(dismissState.currentValue) {
        when (dismissState.currentValue) {
            SwipeToDismissBoxValue.StartToEnd -> {
                onEdit()
                scope.launch(block = TokenCardSnapBackAfterEdit(dismissState))
            }
            SwipeToDismissBoxValue.EndToStart -> {
                onDelete()
                scope.launch(block = TokenCardSnapBackAfterDelete(dismissState))
            }
            SwipeToDismissBoxValue.Settled -> {}
        }
    }
    // 无法生成（密钥无效）时显示横线，复制动作据此跳过
    val code = TotpRepo.generateCode(token, nowSec) ?: "-".repeat(token.digits)
    val secondsLeft = token.period - nowSec % token.period
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            val (label, align) = when (dismissState.dismissDirection) {
                SwipeToDismissBoxValue.StartToEnd -> "编辑" to Alignment.CenterStart
                SwipeToDismissBoxValue.EndToStart -> "删除" to Alignment.CenterEnd
                SwipeToDismissBoxValue.Settled -> "" to Alignment.Center
            }
            Box(Modifier.fillMaxSize().padding(horizontal = 20.dp), contentAlignment = align) {
                Text(label, color = Color.White)
            }
        },
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
                .clickable(onClick = onCopy)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(token.issuer.ifEmpty { token.label }, fontSize = 14.sp, color = textSecondary)
                Text(code, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                if (token.issuer.isNotEmpty()) Text(token.label, fontSize = 12.sp, color = textSecondary)
            }
            Text("${secondsLeft}s", fontSize = 14.sp, color = textSecondary)
        }
    }
}
