/*
 * Checks network reachability from the device and relays lookups to a remote tools endpoint,
 * returning each outcome as a ToolsQueryResult made of a success flag and display text. Raw input
 * is cleaned by normalizeTarget or parseHostPort and checked by isValidTarget. Device-side probes
 * run on Dispatchers.IO: tcpConnectOnce underlies tcpPingOnce and portCheck, and httpGetOnce
 * underlies webCheck. Server lookups build an encoded query string and send it through httpGet
 * with an API key header. textQuery, dnsMultiQuery and ipInfo then read a JSON envelope in which
 * "code" 0 means success, while errorText turns transport failures and non-200 statuses into
 * messages.
 */
package com.rennono.nasagant.net

import com.rennono.nasagant.App
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 工具箱：连接性检测底层（TCP/HTTP探测）+ 服务端代理查询（whois/dns/cert/ip） */
object ToolsService {

    /**
     * Connect timeout in milliseconds for each TCP attempt, shared by tcpPingOnce and portCheck.
     */
    private const val PING_TIMEOUT = 4000

    fun normalizeTarget(raw: String): String {
        var s = raw.trim().lowercase()
        s = s.replace(Regex("^https?://"), "")
        s = s.substringBefore('/').substringBefore(':')
        return s
    }

    /** 目标合法性：IPv4（每段不超过255）或域名 */
    fun isValidTarget(target: String): Boolean {
        // 253 characters is the longest allowed domain name, and an empty target is rejected here.
        if (target.isEmpty() || target.length > 253) return false
        val ip = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$").find(target)
        if (ip != null) return ip.groupValues.drop(1).all { it.toInt() <= 255 }
        // Each label has 1 to 63 characters and does not start or end with a hyphen; only
        // lowercase is accepted, so callers should normalize first.
        return Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*$")
            .containsMatchIn(target)
    }

    /** 拆出主机和端口：没有合法端口时端口为-1，主机保持原样 */
    fun parseHostPort(raw: String): HostPort {
        var s = raw.trim().lowercase()
        s = s.replace(Regex("^https?://"), "")
        s = s.substringBefore('/')
        // Only the last colon counts, so for "a:b:80" the port is 80 and the host is "a:b".
        val idx = s.lastIndexOf(':')
        if (idx < 0) return HostPort(s, -1)
        val portStr = s.substring(idx + 1)
        // A non-numeric suffix such as "host:abc" keeps the whole string as the host with port -1.
        if (!Regex("^\\d{1,5}$").matches(portStr)) return HostPort(s, -1)
        val port = portStr.toInt()
        // An out-of-range port, as in "a.com:70000", gives host "a.com:70000" and port -1.
        return if (port in 1..65535) HostPort(s.substring(0, idx), port) else HostPort(s, -1)
    }

    // ===== 客户端探测 =====

    /** 试连任意端口的TCP，返回握手毫秒数，连不上返回-1 */
    suspend fun tcpConnectOnce(host: String, port: Int, timeoutMs: Int): Int = withContext(Dispatchers.IO) {
        return@withContext try {
            val start = System.currentTimeMillis()
            // The timing covers the connect only. The socket is closed straight away, and any
            // failure (unresolved host, refusal, timeout) becomes -1.
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            (System.currentTimeMillis() - start).toInt()
        } catch (_: Exception) { -1 }
    }

    /** 单次连通性检测：先443再80，谁通算谁的延时 */
    suspend fun tcpPingOnce(host: String): Int {
        // Port 80 is tried only if 443 fails, so an unreachable host costs two connect timeouts.
        val ms = tcpConnectOnce(host, 443, PING_TIMEOUT)
        return if (ms >= 0) ms else tcpConnectOnce(host, 80, PING_TIMEOUT)
    }

    /** 端口检测：查指定端口是否可连通 */
    suspend fun portCheck(host: String, port: Int): ToolsQueryResult {
        val ms = tcpConnectOnce(host, port, PING_TIMEOUT)
        return if (ms >= 0)
            ToolsQueryResult(true, "检测成功：\n$host:$port 端口开放（TCP握手 $ms ms）")
        else
            ToolsQueryResult(false, "端口不可达：\n$host:$port 连接失败或超时，请检查目标是否运行、端口是否放行")
    }

    /** 网站检测：返回 Triple(能返回HTTP码/是, 码, 总耗时ms) */
    internal suspend fun httpGetOnce(url: String): Triple<Boolean, Int, Long> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        try {
            // A new client is built for each call, with an 8 s connect timeout and a 15 s read
            // timeout, separate from App.okHttp.
            val c = okhttp3.OkHttpClient.Builder()
                .connectTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            val req = okhttp3.Request.Builder().url(url).get().build()
            // Any HTTP status, including 4xx and 5xx, counts as reachable; only an exception leads
            // to the failure triple.
            c.newCall(req).execute().use { resp ->
                return@withContext Triple(true, resp.code, System.currentTimeMillis() - start)
            }
        } catch (_: Exception) {}
        // On failure the code is 0, but the elapsed time is still reported.
        Triple(false, 0, System.currentTimeMillis() - start)
    }

    /** 网站检测对外：自动补https://，https连不上自动降级http，只要拿到码就算连通 */
    suspend fun webCheck(rawUrl: String): ToolsQueryResult = withContext(Dispatchers.IO) {
        var url = rawUrl.trim()
        var autoNote = ""
        var schemeAdded: Boolean
        if (Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(url)) {
            schemeAdded = false
        } else {
            schemeAdded = true
            url = "https://$url"
        }
        var r = httpGetOnce(url)
        if (!r.first && schemeAdded) {
            val http = url.replace(Regex("^https://", RegexOption.IGNORE_CASE), "http://")
            val r2 = httpGetOnce(http)
            // If http also fails, r keeps the first failure and the note stays empty.
            if (r2.first) { r = r2; autoNote = "（https连不上，已自动改用http）" }
        }
        if (!r.first)
            return@withContext ToolsQueryResult(false, "连接失败：目标不可达或网络异常")
        val code = r.second
        // Codes below 200 match no range and get no description.
        val desc = when {
            code in 200..299 -> "正常"
            code in 300..399 -> "重定向"
            code in 400..499 -> "客户端错误"
            code >= 500 -> "服务器错误"
            else -> ""
        }
        ToolsQueryResult(true, listOf(
            "检测成功：",
            "HTTP状态：$code" + (if (desc.isNotEmpty()) "（$desc）" else "") + autoNote,
            "总耗时：${r.third} ms"
        ).joinToString("\n"))
    }

    // ===== 服务端代理查询（走tools.php，鉴权头+统一错误提示）=====

    private const val ENDPOINT = "http://tools.example/hw_auth/tools.php"
    private const val API_KEY = "YOUR_API_KEY"

    suspend fun whois(target: String): ToolsQueryResult =
        // 主动去掉 www.
        textQuery("?action=whois&target=${encode(if (target.startsWith("www.")) target.substring(4) else target)}")

    suspend fun certQuery(target: String): ToolsQueryResult =
        textQuery("?action=cert&target=${encode(target)}")

    suspend fun dnsQuery(target: String, dnsType: String): ToolsQueryResult =
        // 仅 NS 查询去掉 www. 前缀（只剥一次），其他类型保持原样
        textQuery("?action=dns&target=${encode(if (dnsType == "NS" && target.startsWith("www.")) target.substring(4) else target)}&type=${encode(dnsType)}")

    /** DNS多类型汇总：返回按 A/Cname/TXT/MX 排版的客户端文本 */
    suspend fun dnsMultiQuery(target: String): ToolsQueryResult {
        val (code, raw) = httpGet("?action=dns_multi&target=${encode(target)}")
        if (code != 200) return ToolsQueryResult(false, errorText(code, raw))
        // A body that is not JSON yields the generic failure text.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return ToolsQueryResult(false, "查询失败")
        // optInt returns 0 when "code" is missing, so such a body counts as success.
        if (json.optInt("code") != 0)
            return ToolsQueryResult(false, json.optString("msg", "查询失败").ifEmpty { "查询失败" })
        // When "data" is missing, an empty object stands in and every field shows "没有记录".
        val d = json.optJSONObject("data") ?: JSONObject()
        fun field(k: String) = joinValues(d, k).ifEmpty { "没有记录" }
        return ToolsQueryResult(true, listOf(
            "查询成功：",
            "A记录：${field("a")}",
            "Cname记录：${field("cname")}",
            "TXT记录：${field("txt")}",
            "MX记录：${field("mx")}"
        ).joinToString("\n"))
    }

    /**
     * Expects an array of objects under key and joins their non-empty "value" strings with "、"; a
     * missing array gives "".
     */
    private fun joinValues(obj: JSONObject, key: String): String {
        val arr = obj.optJSONArray(key) ?: return ""
        val items = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optJSONObject(i)?.optString("value", "") ?: ""
            if (v.isNotEmpty()) items.add(v)
        }
        return items.joinToString("、")
    }

    /** IP解析对应的机房信息：返回 "IP：机房/运营商（所在地区）" */
    suspend fun ipInfo(target: String): ToolsQueryResult {
        val (code, raw) = httpGet("?action=ipinfo&target=${encode(target)}")
        if (code != 200) return ToolsQueryResult(false, errorText(code, raw))
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return ToolsQueryResult(false, "查询失败")
        if (json.optInt("code") != 0)
            return ToolsQueryResult(false, json.optString("msg", "查询失败").ifEmpty { "查询失败" })
        val ips = json.optJSONObject("data")?.optJSONArray("ips")
        if (ips == null || ips.length() == 0)
            return ToolsQueryResult(false, "没有查询到IP信息")
        val lines = mutableListOf("查询成功：")
        for (i in 0 until ips.length()) {
            // Entries that are not objects are skipped without adding a line.
            val o = ips.optJSONObject(i) ?: continue
            val org = o.optString("org", "")
            val isp = o.optString("isp", "")
            val city = o.optString("city", "")
            val region = o.optString("region", "")
            val country = o.optString("country", "")
            // The owner falls back from org to isp to "未知机房", and the location from city to region
            // to country.
            val owner = org.ifEmpty { isp }.ifEmpty { "未知机房" }
            val loc = city.ifEmpty { region }.ifEmpty { country }
            lines.add(if (loc.isNotEmpty()) "${o.optString("ip", "")}：$owner（$loc）"
                      else "${o.optString("ip", "")}：$owner")
        }
        return ToolsQueryResult(true, lines.joinToString("\n"))
    }

    private suspend fun textQuery(query: String): ToolsQueryResult {
        val (code, raw) = httpGet(query)
        if (code != 200) return ToolsQueryResult(false, errorText(code, raw))
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return ToolsQueryResult(false, "查询失败")
        return if (json.optInt("code") == 0) {
            // "data" is read as a string; an empty one is replaced with a success note saying
            // nothing was parsed.
            ToolsQueryResult(true, json.optString("data", "").ifEmpty { "查询成功，但没有解析到记录" })
        } else {
            ToolsQueryResult(false, json.optString("msg", "查询失败").ifEmpty { "查询失败" })
        }
    }

    /**
     * raw is not used; only the status decides the message.
     */
    private fun errorText(code: Int, raw: String): String = when (code) {
        404 -> "服务端尚未部署tools.php，请先上传到服务器/hw_auth/目录"
        // Status 0 is not a real HTTP code; it comes from httpGet's catch branch.
        0 -> "网络异常，查询失败"
        else -> "服务器无响应（HTTP $code）"
    }

    private suspend fun httpGet(query: String): Pair<Int, String> = withContext(Dispatchers.IO) {
        try {
            val req = okhttp3.Request.Builder()
                .url("$ENDPOINT$query")
                .header("X-Api-Key", API_KEY)
                .get().build()
            // The body is read inside use so that it is consumed before the response closes; a
            // null body becomes "".
            App.okHttp.newCall(req).execute().use { Pair(it.code, it.body?.string() ?: "") }
        } catch (e: Exception) {
            // Every exception, including a bad URL or a network error, collapses to status 0,
            // which errorText reports as a network failure.
            Pair(0, "")
        }
    }

    /**
     * Form-style URL encoding, so a space becomes "+".
     */
    private fun encode(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")
}
