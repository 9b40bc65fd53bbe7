/*
 * Stand-in for the app's outside servers (the fixed *.example hosts and the user's NAS), used by the tests and by
 * the README's start command; it is not part of the app. One local proxy on 127.0.0.1: the JVM's standard proxy
 * settings point OkHttp at it. Plain http arrives in absolute form; https arrives as CONNECT and is answered with
 * TLS under the test certificate stubs/stubs.p12 (the test JVM trusts it). Each request goes to the handler that is
 * registered for its host; an unknown host gets 502.
 */
package com.rennono.nasagant.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class StubRequest(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    /** Header names in lower case. */
    val headers: Map<String, String>,
    val body: ByteArray,
    /** True when the request came through a CONNECT tunnel (https). */
    val secure: Boolean = false,
) {
    val text: String get() = String(body, Charsets.UTF_8)
}

class StubResponse(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8") {
    companion object {
        fun json(body: Any, status: Int = 200) = StubResponse(status, body.toString().toByteArray())
        fun text(body: String, status: Int = 200) = StubResponse(status, body.toByteArray(), "text/plain; charset=utf-8")
    }
}

object StubServers {
    /** Handlers by host name (without port). */
    val hosts = ConcurrentHashMap<String, (StubRequest) -> StubResponse>()

    private var server: ServerSocket? = null
    private val tls: SSLContext by lazy {
        val store = File(System.getProperty("javax.net.ssl.trustStore") ?: "stubs/stubs.p12")
        val pass = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        // Under Robolectric Conscrypt is the client's provider; the server side must use it too.
        val ctx = if (Security.getProvider("Conscrypt") != null) SSLContext.getInstance("TLS", "Conscrypt")
        else SSLContext.getInstance("TLS")
        ctx.apply { init(kmf.keyManagers, null, null) }
    }

    /** Starts the proxy once per class loader and points the JVM's proxy settings at it. */
    fun start() {
        val s = server ?: ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { ss ->
            server = ss
            thread(isDaemon = true, name = "stub-proxy") {
                while (true) {
                    val c = ss.accept()
                    thread(isDaemon = true) { c.use { serve(it) } }
                }
            }
        }
        for (p in listOf("http", "https")) {
            System.setProperty("$p.proxyHost", "127.0.0.1")
            System.setProperty("$p.proxyPort", s.localPort.toString())
        }
    }

    private fun serve(socket: Socket) = runCatching {
        val input = socket.getInputStream()
        val head = readHead(input) ?: return@runCatching
        val first = head.first().split(" ")
        if (first[0] == "CONNECT") {
            val host = first[1].substringBefore(':')
            val out = socket.getOutputStream()
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            out.flush()
            val ssl = tls.socketFactory.createSocket(socket, host, socket.port, true) as SSLSocket
            ssl.useClientMode = false
            ssl.startHandshake()
            ssl.use { loop(it.getInputStream(), it.getOutputStream(), host, readHead(it.getInputStream())) }
        } else {
            loop(input, socket.getOutputStream(), null, head)
        }
    }

    private fun loop(input: InputStream, out: OutputStream, tunnelHost: String?, firstHead: List<String>?) {
        var head = firstHead
        while (head != null) {
            val (method, target) = head.first().split(" ").let { it[0] to it[1] }
            val headers = head.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val body = when {
                headers["transfer-encoding"]?.contains("chunked") == true -> readChunked(input)
                else -> readN(input, headers["content-length"]?.toInt() ?: 0)
            }
            val uri = URI(target)
            val host = tunnelHost ?: uri.host ?: headers["host"].orEmpty().substringBefore(':')
            val query = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val req = StubRequest(method, host, uri.rawPath ?: "/", query, headers, body, tunnelHost != null)
            val resp = hosts[host]?.let { h -> runCatching { h(req) }.getOrElse { StubResponse.text("stub error: $it", 500) } }
                ?: StubResponse.text("no stub for $host", 502)
            out.write(("HTTP/1.1 ${resp.status} X\r\nContent-Type: ${resp.contentType}\r\n" +
                "Content-Length: ${resp.body.size}\r\n\r\n").toByteArray())
            out.write(resp.body)
            out.flush()
            head = readHead(input)
        }
    }

    /** Reads the request line and headers byte by byte, so no body or TLS bytes are taken. */
    private fun readHead(input: InputStream): List<String>? {
        val buf = ByteArrayOutputStream()
        while (!buf.toString(Charsets.ISO_8859_1.name()).endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return null
            buf.write(b)
        }
        return buf.toString(Charsets.UTF_8.name()).trimEnd().split("\r\n")
    }

    private fun readN(input: InputStream, n: Int): ByteArray {
        val out = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = input.read(out, off, n - off)
            if (r < 0) break
            off += r
        }
        return out
    }

    private fun readLine(input: InputStream): String {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0 || b == '\n'.code) return sb.toString().trim()
            sb.append(b.toChar())
        }
    }

    private fun readChunked(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        while (true) {
            val size = readLine(input).substringBefore(';').toInt(16)
            if (size == 0) {
                readLine(input)
                return out.toByteArray()
            }
            out.write(readN(input, size))
            readLine(input)
        }
    }
}
