package com.rennono.nasagant.wkdemo

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * 内置本地demo上传服务：
 * - POST /upload：multipart 表单（与 Uploader 相同，取字段 file 的文件），存到应用沙箱 files/wkdemo
 * - GET /：上传页（文件列表 + 上传表单）
 * - GET /文件名：下载已上传的文件
 * 地址形如 http://<局域网IP或127.0.0.1>:PORT/upload，端口固定，主机随网络变化。
 */
object WkDemoServer {
    const val PORT = 18801

    @Volatile private var server: ServerSocket? = null
    @Volatile private var dir: File? = null

    /** 端口为 demo 端口且路径为 /upload 的 http 地址 */
    fun isDemoUrl(url: String): Boolean = runCatching {
        val u = URI(url.trim())
        u.scheme == "http" && u.port == PORT && u.path.trimEnd('/') == "/upload"
    }.getOrDefault(false)

    fun isRunning(): Boolean = server?.isClosed == false

    /** Wi-Fi 的 IPv4 地址；未连接 Wi-Fi 时为空 */
    val lanIp: String
        get() = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && it.name.startsWith("wlan") }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
        }.getOrNull() ?: ""

    fun resolveHost(): String = lanIp.ifEmpty { "127.0.0.1" }

    fun buildPageUrl(): String = "http://${resolveHost()}:$PORT/"

    fun buildUploadUrl(): String = "http://${resolveHost()}:$PORT/upload"

    /** 阻塞启动；已在运行返回 true，端口被占用等失败返回 false */
    @Synchronized
    fun start(context: Context): Boolean {
        if (isRunning()) return true
        val d = File(context.applicationContext.filesDir, "wkdemo").apply { mkdirs() }
        val ss = runCatching { ServerSocket(PORT) }.getOrNull() ?: return false
        dir = d
        server = ss
        thread(isDaemon = true, name = "wkdemo-server") {
            while (!ss.isClosed) {
                val socket = runCatching { ss.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { runCatching { serve(it, d) } } }
            }
        }
        return true
    }

    @Synchronized
    fun stop() {
        runCatching { server?.close() }
        server = null
    }

    private fun serve(socket: Socket, d: File) {
        val input = BufferedInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        val head = readHead(input) ?: return
        val (method, target) = head.first().split(" ").let { it[0] to it.getOrElse(1) { "/" } }
        val headers = head.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val path = URLDecoder.decode(target.substringBefore('?'), "UTF-8")
        when {
            method == "POST" && path == "/upload" -> {
                val boundary = headers["content-type"].orEmpty().substringAfter("boundary=", "").trim('"')
                val length = headers["content-length"]?.toLongOrNull() ?: -1L
                val names = if (boundary.isEmpty()) emptyList() else receive(LimitedInput(input, length), boundary, d)
                if (names.isEmpty()) respond(out, 400, "application/json", """{"ok":false}""".toByteArray())
                else respond(out, 200, "application/json", """{"ok":true,"files":${names.size}}""".toByteArray())
            }
            method == "GET" && path == "/" -> respond(out, 200, "text/html; charset=utf-8", page(d).toByteArray())
            method == "GET" -> {
                val f = File(d, path.removePrefix("/"))
                if (f.parentFile != d || !f.isFile) respond(out, 404, "text/plain", "not found".toByteArray())
                else {
                    val type = URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: $type\r\nContent-Length: ${f.length()}\r\nConnection: close\r\n\r\n".toByteArray())
                    f.inputStream().use { it.copyTo(out) }
                    out.flush()
                }
            }
            else -> respond(out, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun respond(out: OutputStream, code: Int, type: String, body: ByteArray) {
        out.write("HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        out.write(body)
        out.flush()
    }

    private fun page(d: File): String {
        val files = d.listFiles { f -> f.isFile }.orEmpty().sortedByDescending { it.lastModified() }
        val list = files.joinToString("") { f ->
            val n = f.name.replace("&", "&amp;").replace("<", "&lt;")
            "<li><a href=\"/${URLEncoder.encode(f.name, "UTF-8").replace("+", "%20")}\">$n</a> (${f.length()} B)</li>"
        }
        return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>本地demo</title></head><body><h3>本地demo上传</h3>" +
            "<form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\" " +
            "onsubmit=\"event.preventDefault();fetch('/upload',{method:'POST',body:new FormData(this)}).then(function(){location.reload()})\">" +
            "<input type=\"file\" name=\"file\"><button type=\"submit\">上传</button></form><ul>$list</ul></body></html>"
    }

    /** 读 multipart 各段，带 filename 的段写入 d；返回收到的文件名 */
    private fun receive(input: InputStream, boundary: String, d: File): List<String> {
        val names = mutableListOf<String>()
        if (!copyUntil(input, "--$boundary".toByteArray(), null)) return names
        val delim = "\r\n--$boundary".toByteArray()
        while (true) {
            val a = input.read()
            val b = input.read()
            if (a != '\r'.code || b != '\n'.code) return names // "--" 结尾或数据不完整
            val partHead = readHead(input) ?: return names
            val disposition = partHead.firstOrNull { it.lowercase().startsWith("content-disposition") }.orEmpty()
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)?.let { File(it).name }
            if (fileName.isNullOrEmpty()) {
                if (!copyUntil(input, delim, null)) return names
                continue
            }
            val tmp = File(d, ".$fileName.part")
            val done = BufferedOutputStream(tmp.outputStream()).use { copyUntil(input, delim, it) }
            if (!done) { tmp.delete(); return names }
            val dest = File(d, fileName)
            dest.delete()
            if (tmp.renameTo(dest)) names.add(fileName)
        }
    }

    /** 把 delim 之前的字节写到 out（null 则丢弃），读过 delim 返回 true；流结束返回 false。KMP 匹配。 */
    private fun copyUntil(input: InputStream, delim: ByteArray, out: OutputStream?): Boolean {
        val fail = IntArray(delim.size)
        var k = 0
        for (i in 1 until delim.size) {
            while (k > 0 && delim[i] != delim[k]) k = fail[k - 1]
            if (delim[i] == delim[k]) k++
            fail[i] = k
        }
        var j = 0
        while (true) {
            val b = input.read()
            if (b < 0) return false
            while (j > 0 && b.toByte() != delim[j]) {
                val keep = fail[j - 1]
                out?.write(delim, 0, j - keep)
                j = keep
            }
            if (b.toByte() == delim[j]) {
                j++
                if (j == delim.size) return true
            } else {
                out?.write(b)
            }
        }
    }

    /** 读到空行为止（请求头或段头），返回各行 */
    private fun readHead(input: InputStream): List<String>? {
        val buf = ByteArrayOutputStream()
        var tail = 0
        while (tail != 0x0D0A0D0A) {
            val b = input.read()
            if (b < 0 || buf.size() > 64 * 1024) return null
            buf.write(b)
            tail = (tail shl 8) or b
        }
        return buf.toString("UTF-8").trimEnd().split("\r\n")
    }

    /** 只读 Content-Length 个字节，不读到下一个请求 */
    private class LimitedInput(private val input: InputStream, private var left: Long) : InputStream() {
        override fun read(): Int {
            if (left == 0L) return -1
            val b = input.read()
            if (b >= 0 && left > 0) left--
            return b
        }
    }
}
