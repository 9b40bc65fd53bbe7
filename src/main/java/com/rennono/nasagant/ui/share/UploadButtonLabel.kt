/*
 * Renders the one-line upload button text, choosing among three fixed labels based on server
 * configuration and whether the shared status is Uploading.
 */
package com.rennono.nasagant.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 上传按钮内容：根据服务器配置 / 上传任务态决定显示文案。 */
@Composable
internal fun RowScope.UploadButtonLabel(
    serverReady: Boolean,
    uploadStatus: MutableState<UploadStatus>,
) {
    Text(
        text = when {
            // Checked first, so an unconfigured server shows this prompt even while a status is
            // Uploading.
            !serverReady -> "请先配置服务器"
            uploadStatus.value is UploadStatus.Uploading -> "上传中..."
            else -> "上传"
        },
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}
