/*
 * Stand-in for the user's NAS (the NasAgent server behind the default server URL http://nas.example:801/upload),
 * used by the tests and the start command; it is not part of the app. It serves a folder it is given: the uptoken
 * and its key check (key = md5 of the token), listing, download, image and video bytes, thumbnails, video duration,
 * the media library grouped by category, user data per key, chunked upload, multipart /upload, /ip and the NAS
 * pages (/app auto-login, /speedtest, /debug).
 */
package com.rennono.nasagant.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class NasStub(val root: File, @Volatile var token: String? = DEFAULT_TOKEN, private val chunkSize: Int = 1 shl 20) {
    /** The key the app must send: md5 of the token, lower-case hex. */
    val key: String? get() = token?.let { md5(it) }

    /** User data (likes, favourites, comments, ...) as JSON, per key. */
    val userData = ConcurrentHashMap<String, JSONObject>()

    private class Upload(val target: File, val size: Long, val mtime: Long, val part: File)
    private val uploads = ConcurrentHashMap<String, Upload>()

    fun handle(req: StubRequest): StubResponse {
        val path = URLDecoder.decode(req.path, "UTF-8")
        val q = req.query
        when (path) {
            "/nasagent_uptoken" -> return token?.let { StubResponse.text(it) } ?: StubResponse.text("not found", 404)
            "/ip" -> return html(ipPage())
            "/upload" -> return multipartUpload(req)
            "/speedtest" -> return html(SPEEDTEST_PAGE)
            "/speedtest_data" -> return StubResponse(200, ByteArray((q["size"]?.toIntOrNull() ?: 1 shl 20).coerceIn(0, 16 shl 20)), OCTET)
            "/debug" -> return html("<h3>NasAgent debug</h3>root: ${root.absolutePath}<br>open uploads: ${uploads.size}<br>" +
                "users: ${userData.size}")
        }
        val endpoints = setOf("/app", "/list", "/download", "/preview", "/thumb", "/video_meta", "/media_library",
            "/userdata", "/mkdir", "/upload_init", "/upload_chunk", "/upload_commit")
        if (path !in endpoints) {
            // What /upload stored is served at the server's root (the link Uploader returns).
            val f = resolve(path) ?: return StubResponse.text("not found", 404)
            return if (f.isFile) StubResponse(200, f.readBytes(), mime(f.name)) else StubResponse.text("not found", 404)
        }
        if (key == null || q["key"] != key) return StubResponse.text("bad key", 403)
        return when (path) {
            "/app" -> html("<meta http-equiv=\"refresh\" content=\"0;url=${q["next"].orEmpty()}\">已登录")
            "/list" -> list(q["path"].orEmpty())
            "/download", "/preview" -> file(q["path"].orEmpty())?.let { StubResponse(200, it.readBytes(), mime(it.name)) } ?: NOT_FOUND
            "/thumb" -> thumb(q["path"].orEmpty())
            "/video_meta" -> file(q["path"].orEmpty())?.let { StubResponse.json(JSONObject().put("duration", mp4Duration(it))) } ?: NOT_FOUND
            "/media_library" -> library(q["dir"].orEmpty())
            "/userdata" -> if (req.method == "POST") {
                userData[key!!] = JSONObject(req.text)
                StubResponse.json(JSONObject().put("ok", true))
            } else {
                StubResponse.json(userData[key!!] ?: JSONObject().put("likes", JSONArray()).put("favorites", JSONArray()))
            }
            "/mkdir" -> resolve(q["path"].orEmpty())?.let { it.mkdirs(); if (it.isDirectory) OK else null } ?: StubResponse.text("bad path", 400)
            "/upload_init" -> uploadInit(q)
            "/upload_chunk" -> uploadChunk(q["id"].orEmpty(), q["offset"]?.toLongOrNull() ?: -1, req.body)
            "/upload_commit" -> uploadCommit(q["id"].orEmpty())
            else -> NOT_FOUND
        }
    }

    /** A path inside the root ("" and "/" are the root itself), or null for one that leaves it. */
    private fun resolve(rel: String): File? {
        val f = File(root, rel.trim('/')).canonicalFile
        val r = root.canonicalFile
        return if (f == r || f.path.startsWith(r.path + File.separator)) f else null
    }

    private fun file(rel: String): File? = resolve(rel)?.takeIf { it.isFile }

    private fun relOf(f: File) = f.canonicalFile.relativeTo(root.canonicalFile).invariantSeparatorsPath

    private fun list(rel: String): StubResponse {
        val dir = resolve(rel)?.takeIf { it.isDirectory } ?: return NOT_FOUND
        val entries = JSONArray()
        dir.listFiles().orEmpty().filter { !it.name.startsWith(".") }.sortedBy { it.name }.forEach { f ->
            entries.put(JSONObject().put("name", f.name).put("path", relOf(f)).put("is_dir", f.isDirectory)
                .put("size", if (f.isFile) f.length() else 0).put("mtime", f.lastModified() / 1000)
                .put("preview", if (f.isFile) previewKind(f.name) else ""))
        }
        return StubResponse.json(JSONObject().put("entries", entries))
    }

    /** Images are scaled to at most 320 px; a video's thumbnail is the image beside it with the same base name. */
    private fun thumb(rel: String): StubResponse {
        val f = file(rel) ?: return NOT_FOUND
        val src = when (previewKind(f.name)) {
            "image" -> f
            "video" -> IMAGE_EXTS.map { File(f.parentFile, f.nameWithoutExtension + "." + it) }.firstOrNull { it.isFile }
            else -> null
        } ?: return NOT_FOUND
        val img = ImageIO.read(src) ?: return NOT_FOUND
        val scale = minOf(1.0, 320.0 / maxOf(img.width, img.height))
        val w = maxOf(1, (img.width * scale).toInt())
        val h = maxOf(1, (img.height * scale).toInt())
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply { drawImage(img, 0, 0, w, h, null); dispose() }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
        return StubResponse(200, bytes, "image/jpeg")
    }

    /** Seconds from the MP4 movie header (mvhd: timescale and duration); 0 when there is none. */
    private fun mp4Duration(f: File): Double {
        val b = f.readBytes()
        fun u32(i: Int) = ((b[i].toLong() and 0xff) shl 24) or ((b[i + 1].toLong() and 0xff) shl 16) or
            ((b[i + 2].toLong() and 0xff) shl 8) or (b[i + 3].toLong() and 0xff)
        val at = String(b, Charsets.ISO_8859_1).indexOf("mvhd")
        if (at < 0 || at + 32 > b.size) return 0.0
        val v1 = b[at + 4].toInt() == 1
        val timescale = if (v1) u32(at + 24) else u32(at + 16)
        val duration = if (v1) (u32(at + 28) shl 32) or u32(at + 32) else u32(at + 20)
        return if (timescale > 0) duration.toDouble() / timescale else 0.0
    }

    /** The videos under dir; each one's category is the sub-folder it lies in ("" directly in dir). */
    private fun library(rel: String): StubResponse {
        val dir = resolve(rel)?.takeIf { it.isDirectory }
        val videos = dir?.walkTopDown()?.filter { it.isFile && !it.name.startsWith(".") && previewKind(it.name) == "video" }
            ?.map { f -> f to f.parentFile.relativeTo(dir).invariantSeparatorsPath.substringBefore('/') }
            ?.sortedWith(compareBy({ it.second }, { it.first.name }))?.toList().orEmpty()
        val arr = JSONArray()
        videos.forEach { (f, cat) -> arr.put(JSONObject().put("path", relOf(f)).put("name", f.name).put("category", cat)) }
        val cats = JSONArray(videos.map { it.second }.filter { it.isNotEmpty() }.distinct())
        return StubResponse.json(JSONObject().put("categories", cats).put("videos", arr))
    }

    private fun uploadInit(q: Map<String, String>): StubResponse {
        val dir = resolve(q["dir"].orEmpty())?.takeIf { it.isDirectory } ?: return StubResponse.text("no such dir", 400)
        val name = q["name"].orEmpty()
        val size = q["size"]?.toLongOrNull() ?: -1
        if (name.isEmpty() || name.contains('/') || size <= 0) return StubResponse.text("bad request", 400)
        val target = File(dir, name)
        fun answer(id: String, done: Boolean, offset: Long) =
            StubResponse.json(JSONObject().put("id", id).put("done", done).put("offset", offset).put("chunkSize", chunkSize))
        // The same file is already there: nothing to send.
        if (target.isFile && target.length() == size) return answer("", true, 0)
        // An unfinished upload of the same file resumes where it stopped.
        uploads.entries.firstOrNull { it.value.target == target && it.value.size == size }?.let {
            return answer(it.key, false, it.value.part.length())
        }
        val id = UUID.randomUUID().toString()
        uploads[id] = Upload(target, size, q["mtime"]?.toLongOrNull() ?: 0, File.createTempFile("nas-upload", ".part").apply { deleteOnExit() })
        return answer(id, false, 0)
    }

    private fun uploadChunk(id: String, offset: Long, bytes: ByteArray): StubResponse {
        val up = uploads[id] ?: return NOT_FOUND
        synchronized(up) {
            if (offset != up.part.length() || offset + bytes.size > up.size) return StubResponse.text("bad offset", 409)
            up.part.appendBytes(bytes)
        }
        return OK
    }

    private fun uploadCommit(id: String): StubResponse {
        val up = uploads[id] ?: return NOT_FOUND
        if (up.part.length() != up.size) return StubResponse.text("incomplete", 409)
        up.part.copyTo(up.target, overwrite = true)
        if (up.mtime > 0) up.target.setLastModified(up.mtime * 1000)
        up.part.delete()
        uploads.remove(id)
        return OK
    }

    /** POST /upload, multipart as the app's Uploader sends it: the part "file" is stored at the root. */
    private fun multipartUpload(req: StubRequest): StubResponse {
        if (req.method != "POST") return StubResponse.text("method not allowed", 405)
        val sent = req.headers["x-walk-app-key"]
        if (sent != null && sent != key) return StubResponse.text("bad key", 403)
        val boundary = req.headers["content-type"].orEmpty().substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return StubResponse.text("not multipart", 400)
        val raw = String(req.body, Charsets.ISO_8859_1)
        for (part in raw.split("--$boundary").drop(1)) {
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if (!head.contains("name=\"file\"") || name.isEmpty() || name.contains('/')) continue
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            File(root, name).writeBytes(data)
            return StubResponse.text("ok")
        }
        return StubResponse.text("no file part", 400)
    }

    /** The page the app's public-IP screen reads: "label:value" lines split by <br>. */
    private fun ipPage(): String {
        val os = ManagementFactory.getOperatingSystemMXBean()
        val rt = Runtime.getRuntime()
        val addr = runCatching { InetAddress.getLocalHost().hostAddress }.getOrDefault("")
        return "<meta charset=\"utf-8\">以下列表公网IP:$addr<br>主机名:${runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("")}<br>" +
            "系统负载:${"%.2f".format(os.systemLoadAverage)}<br>CPU核数:${os.availableProcessors}<br>" +
            "内存占用:${(rt.totalMemory() - rt.freeMemory()) shr 20}MB/${rt.maxMemory() shr 20}MB<br>以上信息取自docker"
    }

    companion object {
        const val DEFAULT_TOKEN = "nasagent-uptoken-0001"
        private const val OCTET = "application/octet-stream"
        private val IMAGE_EXTS = listOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
        private val VIDEO_EXTS = listOf("mp4", "m4v", "mov", "mkv", "webm", "avi")
        private val OK get() = StubResponse.json(JSONObject().put("ok", true))
        private val NOT_FOUND get() = StubResponse.text("not found", 404)
        private const val SPEEDTEST_PAGE = "<meta charset=\"utf-8\"><h3>测速</h3><div id=r></div><script>" +
            "var t=Date.now();fetch('/speedtest_data?size=8388608').then(r=>r.arrayBuffer()).then(b=>{" +
            "document.getElementById('r').textContent=(b.byteLength*8/1e6/((Date.now()-t)/1000)).toFixed(1)+' Mbps'})</script>"

        fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun html(body: String) = StubResponse(200, body.toByteArray(), "text/html; charset=utf-8")

        fun previewKind(name: String) = name.substringAfterLast('.', "").lowercase().let {
            when (it) { in IMAGE_EXTS -> "image"; in VIDEO_EXTS -> "video"; else -> "" }
        }

        fun mime(name: String) = when (val ext = name.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            in IMAGE_EXTS -> "image/$ext"
            "mp4", "m4v" -> "video/mp4"
            "apk" -> "application/vnd.android.package-archive"
            "txt" -> "text/plain; charset=utf-8"
            else -> OCTET
        }

        /** Serves [root] as the NAS at host nas.example (the default server URL's host). */
        fun start(root: File, token: String? = DEFAULT_TOKEN, chunkSize: Int = 1 shl 20): NasStub {
            root.mkdirs()
            return NasStub(root, token, chunkSize).also { StubServers.hosts["nas.example"] = it::handle }
        }
    }
}
