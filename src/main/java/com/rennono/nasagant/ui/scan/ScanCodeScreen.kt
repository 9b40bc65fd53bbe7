/*
 * Turns typed text into a QR code or Code 128 barcode image, and runs a camera scanner whose text
 * result can be shown, copied or opened as a link. rememberPairScanLauncher wraps the scan flow:
 * it asks for camera permission when needed, starts the scanner, and passes each result through
 * TvPair.parsePairCode. A recognized pair code opens a confirmation dialog instead of reaching the
 * caller. ScanCodeScreen holds the input text, chosen type, generated bitmap and last scan result
 * in remembered state, and the launcher's callback writes scan results into that state. Generation
 * runs generateCode, then generateMatrixBitmap, which turns the writer's bit matrix into black and
 * white ARGB pixels.
 */
package com.rennono.nasagant.ui.scan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.AutoLogin
import com.rennono.nasagant.net.TvPair
import com.rennono.nasagant.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Int codes shared by the radio buttons, generateCode and the image sizing; any value other than
 * TYPE_QRCODE is treated as a barcode.
 */
private const val TYPE_BARCODE = 0
private const val TYPE_QRCODE = 1

/**
 * 全局扫码启动器：申请相机权限 → 拉起扫码界面。
 * - 扫到内容是配对码：弹窗确认后用本机服务器地址配网
 * - 其它内容：原样回调，由调用页自行处理
 */
@Composable
fun rememberPairScanLauncher(
    onResult: (String) -> Unit
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Non-null while the pair-code dialog is shown; every dialog button and dismissal sets it back
    // to null, which removes the dialog on the next recomposition.
    var pairCode by remember { mutableStateOf<String?>(null) }
    // Read once when first composed and afterwards updated only by the permission callback, so a
    // grant lets later taps skip the permission request.
    var hasCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Results with null contents are ignored; only non-null text is classified as a pair code or a
    // plain result.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { contents ->
            val code = TvPair.parsePairCode(contents)
            // A pair code never reaches onResult, so a calling screen never shows it as a scan
            // result.
            if (code != null) pairCode = code else onResult(contents)
        }
    }
    // The permission request is only made from the returned lambda when hasCamera is false.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCamera = granted
        if (granted) {
            // Starting the scan right after a grant spares the user a second tap on the scan
            // button.
            scanLauncher.launch(scanOptions())
        } else {
            Toast.makeText(context, "需要相机权限才能扫码", Toast.LENGTH_SHORT).show()
        }
    }

    // The dialog exists only while pairCode holds a value.
    pairCode?.let { code ->
        val serverConfigured = AutoLogin.isServerConfigured(Prefs.serverUrl(context))
        // With no configured server, the dialog renders only the cancel button and a message
        // pointing to settings.
        AlertDialog(
            onDismissRequest = { pairCode = null },
            confirmButton = {
                if (serverConfigured) {
                    // pairCode is cleared before the coroutine starts, so the dialog closes at
                    // once while pairWithTv runs in the composition-bound scope.
                    TextButton(onClick = {
                        pairCode = null
                        scope.launch { pairWithTv(context, code) }
                    }) { Text("配对") }
                }
            },
            dismissButton = {
                TextButton(onClick = { pairCode = null }) { Text("取消") }
            },
            title = { Text("扫描到电视配对码") },
            text = {
                Text(
                    if (serverConfigured)
                        "检测到电视端配对码（$code）。\n\n是否把本机已配置的服务器地址发送到电视？"
                    else
                        "检测到电视端配对码（$code）。\n\n本机尚未配置服务器地址，请先在「系统设置」中配置服务器后再配对。"
                )
            }
        )
    }

    // The lambda reads hasCamera each time it is called, choosing between scanning directly and
    // requesting permission first.
    return {
        if (hasCamera) scanLauncher.launch(scanOptions())
        else permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

@Composable
fun ScanCodeScreen(
    onBack: () -> Unit,
    initialResult: String = ""
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // Text is stored untrimmed here; trimming happens only in generateCode.
    var inputContent by remember { mutableStateOf("") }
    // QR is the default selection.
    var selectedType by remember { mutableStateOf(TYPE_QRCODE) }
    // Holds the last successful image; it stays unchanged when generation is refused or fails.
    var codeBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // remember has no key, so initialResult seeds the state only on first composition, and later
    // changes to the argument are ignored.
    var scanResult by remember { mutableStateOf(initialResult) }
    // Plain scan results replace scanResult, while pair codes go to the dialog inside the
    // launcher.
    val launchScan = rememberPairScanLauncher { result -> scanResult = result }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("二维码 / 条形码", fontSize = 17.sp) },
                navigationIcon = { ScanCodeBackButtonContent(onBack).Content() }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ----- 生成码图 -----
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("生成码图", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = inputContent,
                    onValueChange = { inputContent = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("请输入要编码的内容", fontSize = 14.sp) },
                    singleLine = true
                )
                // Both option rows use weight(1f), so they split the width evenly.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier
                            .weight(1f)
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = selectedType == TYPE_BARCODE,
                            onClick = { selectedType = TYPE_BARCODE }
                        )
                        Text("一维码", fontSize = 14.sp)
                    }
                    Row(
                        Modifier
                            .weight(1f)
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = selectedType == TYPE_QRCODE,
                            onClick = { selectedType = TYPE_QRCODE }
                        )
                        Text("二维码", fontSize = 14.sp)
                    }
                }
                // Uses the current input and type, and onResult is called only when a bitmap was
                // produced.
                Button(
                    onClick = { generateCode(context, inputContent, selectedType) { codeBitmap = it } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    shape = RoundedCornerShape(23.dp)
                ) { Text("立即生成", fontSize = 15.sp) }

                // The frame size follows the currently selected type, with a 220dp square for QR
                // and full width at 110dp tall for barcodes, with white padding around the code.
                codeBitmap?.let { bmp ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "码图",
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (selectedType == TYPE_QRCODE) Modifier.size(220.dp)
                                else Modifier.height(110.dp)
                            )
                            .align(Alignment.CenterHorizontally)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .padding(8.dp)
                    )
                }
            }

            // ----- 扫码识别 -----
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("扫码识别", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    "支持扫描二维码和一维条形码",
                    fontSize = 12.sp,
                    color = textSecondary
                )
                Button(
                    onClick = { launchScan() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    shape = RoundedCornerShape(23.dp)
                ) { Text("开始扫描", fontSize = 15.sp) }

                // An empty result hides the whole result block, including the copy and open
                // buttons.
                if (scanResult.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("识别结果", fontSize = 12.sp, color = textSecondary)
                        Text(scanResult, fontSize = 14.sp)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            OutlinedButton(
                                onClick = { clipboard.setText(AnnotatedString(scanResult)) },
                                modifier = Modifier.height(38.dp),
                                shape = RoundedCornerShape(19.dp)
                            ) { Text("复制结果", fontSize = 14.sp) }
                            if (scanResult.startsWith("http")) {
                                OutlinedButton(
                                    onClick = {
                                        runCatching {
                                            context.startActivity(
                                                Intent(Intent.ACTION_VIEW, Uri.parse(scanResult))
                                            )
                                        }
                                    },
                                    modifier = Modifier.height(38.dp),
                                    shape = RoundedCornerShape(19.dp)
                                ) { Text("打开链接", fontSize = 14.sp) }
                            }
                        }
                    }
                }
            }

            // Adds space below the last card on top of the column's 12dp spacing.
            Spacer(Modifier.height(12.dp))
        }
    }
}

private fun generateCode(
    context: Context,
    content: String,
    type: Int,
    onResult: (Bitmap?) -> Unit
) {
    // Surrounding whitespace is dropped, so "  abc " encodes as "abc", and input made only of
    // spaces counts as empty.
    val text = content.trim()
    if (text.isEmpty()) {
        Toast.makeText(context, "请先输入要编码的内容", Toast.LENGTH_SHORT).show()
        return
    }
    // Any type other than TYPE_QRCODE is encoded as CODE_128. QR codes are 500×500 pixels;
    // barcodes are 600×240, or wider when the content needs more bars.
    val bitmap = if (type == TYPE_QRCODE) {
        generateMatrixBitmap(text, BarcodeFormat.QR_CODE, 500, 500)
    } else {
        generateMatrixBitmap(text, BarcodeFormat.CODE_128, 600, 240)
    }
    // Any null from generateMatrixBitmap is reported as content being too long, whatever exception
    // caused it.
    if (bitmap == null) {
        Toast.makeText(context, "码图生成失败，内容过长", Toast.LENGTH_SHORT).show()
    } else {
        onResult(bitmap)
    }
}

/**
 * A fresh ScanOptions is built for each launch, with the prompt set, the beep turned off and the
 * orientation locked.
 */
private fun scanOptions(): ScanOptions = ScanOptions().apply {
    setPrompt("将二维码 / 条码对准取景框")
    setBeepEnabled(false)
    setOrientationLocked(true)
}

/**
 * Returns null instead of throwing when encoding or bitmap creation fails, and generateCode relies
 * on that null to show its error toast.
 */
private fun generateMatrixBitmap(
    content: String,
    format: BarcodeFormat,
    width: Int,
    height: Int
): Bitmap? = try {
    // QR_CODE uses QRCodeWriter and every other format goes to Code128Writer, with the requested
    // size passed to both.
    val matrix = if (format == BarcodeFormat.QR_CODE) {
        QRCodeWriter().encode(content, format, width, height)
    } else {
        Code128Writer().encode(content, format, width, height)
    }
    // Row-major layout, one ARGB int per pixel, sized by the matrix (a long barcode is wider than
    // asked); for example, 500×500 gives 250,000 entries, at index y * width + x.
    val pixels = IntArray(matrix.width * matrix.height)
    // The outer loop over rows makes the writes run through the array in order.
    for (y in 0 until matrix.height) {
        for (x in 0 until matrix.width) {
            pixels[y * matrix.width + x] =
                if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
    }
    // The bitmap takes the matrix's own width and height, not the requested ones, so it matches
    // the pixel array exactly.
    Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
} catch (e: Exception) {
    null
}
