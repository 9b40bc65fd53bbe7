package com.rennono.nasagant.net

import android.content.ClipboardManager
import android.content.Context
import org.json.JSONObject

// ==================== CJ网站验证码 解码 ====================

/**
 * CJ 网站验证码的纯算法：
 * <ul>
 *   <li>{@link #decodeCjEntry(String)} 从文本取 "CJ网站验证码_xxx_<num>" 并解码</li>
 *   <li>{@link #decodeCjEncoded(String)} 单串解码</li>
 *   <li>{@link #matchDownloadLink(String)} 下载链接提取</li>
 *   <li>{@link #buildDownloadInjectScript(String)} 自动填入 JS</li>
 * </ul>
 */
object CjCode {
    private const val OFFSET = 30089324629L
    private const val MASK = 0x5A3CL  // 23100

    private val DOWNLOAD_EXT_RE = Regex("""\.(zip|rar|7z|tar|gz|tgz|bz2|xz|iso|apk|exe|msi|dmg|deb|rpm|jar|whl|hap)$""", RegexOption.IGNORE_CASE)
    /**
     * The match stops at whitespace, quotes, angle brackets and full-width punctuation, so
     * trailing sentence marks aren't captured.
     */
    private val URL_RE = Regex("""https?://[^\s"'<>，。、；！？）】》]+""", RegexOption.IGNORE_CASE)

    /** 直接入参校验码片段：返回解码后的字符串，无效返回 "" */
    fun decodeCjCode(raw: String): String = decodeCjEntry(raw)?.decoded ?: ""

    /** 从一段消息文本里提取 "CJ网站验证码_xxx_<num>" 并解码，找不到返回 null */
    fun decodeCjEntry(raw: String): CjDecodedEntry? {
        if (raw.isEmpty()) return null
        val idx = raw.indexOf("CJ网站验证码")
        if (idx < 0) return null
        // 7 is the length of "CJ网站验证码", so tail starts right after the marker.
        val tail = raw.substring(idx + 7)
        // Only the last "_" segment is searched, and the first run of 6–15 digits in it is taken.
        val last = tail.split("_").last()
        val m = Regex("""(\d{6,15})""").find(last) ?: return null
        return decodeCjEncoded(m.groupValues[1])
    }

    fun decodeCjEncoded(encodedStr: String): CjDecodedEntry? {
        if (!encodedStr.matches(Regex("""^\d{6,15}$"""))) return null
        val encVal = encodedStr.toLongOrNull() ?: return null
        if (encVal <= 0) return null
        // The last digit is dropped first, e.g. 123456789 becomes 12345678. The full value is
        // tried only if that fails, and the first in-range result wins.
        val l1 = ((encVal / 10) - OFFSET) xor MASK
        if (isChinaMobile(l1)) return CjDecodedEntry(encodedStr, "云帆客户提交验证码：$l1")
        val l2 = (encVal - OFFSET) xor MASK
        if (isChinaMobile(l2)) return CjDecodedEntry(encodedStr, "云帆客户提交验证码：$l2")
        return null
    }

    /**
     * This accepts only 11-digit values whose leading digit is 1.
     */
    private fun isChinaMobile(v: Long) = v in 10000000000L..19999999999L

    /** 在原始文本里找下载链接（含下载后缀），找到返回 http(s) URL，否则 "" */
    fun matchDownloadLink(raw: String): String {
        if (raw.isEmpty()) return ""
        for (u in URL_RE.findAll(raw).map { it.value }) {
            // The query and fragment are stripped only for the extension test. The returned URL
            // keeps them.
            val clean = u.split("?")[0].split("#")[0]
            if (DOWNLOAD_EXT_RE.containsMatchIn(clean)) return u
        }
        return ""
    }

    /** 生成自动填入 JS：把链接注入页面第一个可见可编辑的文本框（最多重试 20 次） */
    fun buildDownloadInjectScript(link: String): String {
        // Quotes and backslashes are escaped, so the link stays one JS string literal.
        val quoted = JSONObject.quote(link) // 安全的 JS 字符串字面量
        // Retries run every 300 ms up to 20 times, about 6 s, for late-rendered inputs. Input and
        // change events let page scripts see the value.
        return "(function(){var u=$quoted;var n=0;function f(){n++;var ins=document.querySelectorAll('input[type=\"text\"],input[type=\"url\"],input:not([type])');" +
                "for(var i=0;i<ins.length;i++){var el=ins[i];if(el.disabled||el.readOnly){continue;}var st=window.getComputedStyle(el);" +
                "if(st.display==='none'||st.visibility==='hidden'){continue;}el.focus();el.value=u;" +
                "el.dispatchEvent(new Event('input',{bubbles:true}));el.dispatchEvent(new Event('change',{bubbles:true}));return;}" +
                "if(n<20){setTimeout(f,300);}}f();})()"
    }
}

/** 读取剪贴板首条文本（失败/为空返回 null） */
fun readClipboardText(context: Context): String? {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    val clip = cm.primaryClip ?: return null
    if (clip.itemCount == 0) return null
    // coerceToText turns non-text items into text. An exception returns null.
    return try { clip.getItemAt(0)?.coerceToText(context)?.toString() } catch (_: Exception) { null }
}
