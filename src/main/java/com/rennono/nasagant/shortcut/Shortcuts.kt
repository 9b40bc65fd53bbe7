/*
 * Defines the app's icon shortcuts and converts each one to and from an intent that opens
 * MainActivity with a custom action and a nasagant URI whose path names the target. Building and
 * parsing use the same prefix, and parsing accepts only targets listed in OPTIONS, so a forged or
 * stale URI yields null.
 */
package com.rennono.nasagant.shortcut

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.rennono.nasagant.R
import com.rennono.nasagant.ui.main.MainActivity

/**
 * 长按图标快捷方式目标定义与解析。
 *
 * 每个快捷方式用 [ACTION_OPEN_SHORTCUT] + scheme URI
 * ([URI_PREFIX]`<target>`) 启动 [MainActivity]。
 */
object Shortcuts {

    /** 快捷方式选项：目标（scheme path）、标题与图标。 */
    class Option(val target: String, val label: String, val iconRes: Int)

    /** 长按图标时展示的可选功能。 */
    val OPTIONS: List<Option> = listOf(
        Option("totp", "二步验证", R.drawable.svc_29_totp),
        Option("scan", "扫码识别", R.drawable.svc_13_scan),
        Option("media", "家庭流媒体", R.drawable.ic_home_streaming),
        Option("download", "下载中心", R.drawable.svc_19_ic_downloads),
        Option("club", "沙龙", R.drawable.svc_6_bbs),
    )

    /**
     * This must stay below OPTIONS: object properties initialize in order, so declaring it earlier
     * would map a list that is not yet set.
     */
    private val VALID_TARGETS = OPTIONS.map { it.target }.toSet()

    /** 快捷方式专用 action。 */
    const val ACTION_OPEN_SHORTCUT = "com.rennono.nasagant.action.OPEN_SHORTCUT"

    /** target 是否为受支持的快捷方式功能。 */
    fun isValidTarget(target: String?): Boolean = target != null && target in VALID_TARGETS

    /**
     * 从 intent 解析快捷方式 target；非快捷方式 / 未知 target 返回 null。
     */
    fun targetFromIntent(intent: Intent?): String? {
        // A null intent or any other action is not a shortcut launch.
        if (intent?.action != ACTION_OPEN_SHORTCUT) return null
        val uri = intent.data?.toString() ?: return null
        if (!uri.startsWith(URI_PREFIX)) return null
        val target = uri.removePrefix(URI_PREFIX).ifEmpty { return null }
        return target.takeIf { it in VALID_TARGETS }
    }

    /** 构造启动 [MainActivity] 的快捷方式 [Intent]（[ACTION_OPEN_SHORTCUT] + scheme）。 */
    fun buildIntent(context: Context, target: String): Intent =
        Intent(context, MainActivity::class.java).apply {
            action = ACTION_OPEN_SHORTCUT
            data = Uri.parse(URI_PREFIX + target)
        }

    /**
     * This is a compile-time constant, so placing it after the functions that use it does not
     * matter.
     */
    private const val URI_PREFIX = "nasagant://shortcut/"
}
