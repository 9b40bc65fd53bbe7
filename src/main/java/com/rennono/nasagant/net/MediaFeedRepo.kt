/*
 * Builds query URLs against the NAS base address and runs them synchronously through the shared
 * OkHttp client on the IO dispatcher. The results become JSON, bitmaps or small result classes.
 * call and callJson turn every failure (network error, non-2xx status, bad JSON) into null. So
 * each public method reports failure as null, false or a zero default instead of throwing.
 * UserData uses one JSON shape for both the server and the local Prefs copy. Uploads run mkdir,
 * upload_init, upload_chunk and upload_commit in that order, driven by uploadVideo.
 */
package com.rennono.nasagant.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.rennono.nasagant.App
import com.rennono.nasagant.R
import com.rennono.nasagant.data.Prefs
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * NAS 上的文件与「家庭流媒体」接口：目录列表、预览/缩略图、视频时长、媒体库、
 * 赞/收藏等用户数据，以及分片上传。每个请求都带 key（AppKey，uptoken 的 MD5）。
 */
object MediaFeedRepo {
    /** NAS 上媒体库所在目录，子目录名即分类。 */
    private const val LIBRARY_DIR = "下载目录/家庭流媒体"
    private const val DEMO_CATEGORY = "演示"
    /**
     * Used both as the temporary cache file name and as the uploaded file name.
     */
    private const val DEMO_NAME = "media_demo.mp4"
    private const val KEY_USER_DATA = "mediaUserData"

    class Library(val categories: List<String>, val videos: List<MediaEntry>)

    /** uploadInit 的结果：id 为空表示无需上传分片（done 即结果）；否则从 offset 起按 chunkSize 续传。 */
    class UploadInit(val id: String, val done: Boolean, val offset: Long, val chunkSize: Int)

    /**
     * Derived from the stored server URL on every call, so a changed server applies to the next
     * request.
     */
    fun nasBase(context: Context): String = Prefs.nasBase(Prefs.serverUrl(context))

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Every value is URL-encoded and key is always appended last; for example endpoint list with
     * path "a b" and key k gives base/list?path=a+b&key=k.
     */
    private fun url(context: Context, endpoint: String, key: String, vararg params: Pair<String, Any>): String =
        "${nasBase(context)}/$endpoint?" + (params.map { (k, v) -> "$k=${enc(v.toString())}" } + "key=${enc(key)}").joinToString("&")

    /** GET/POST 并返回 2xx 的响应体；任何失败返回 null。 */
    private fun call(url: String, body: RequestBody? = null): ByteArray? = try {
        // A non-null body switches the request to POST; otherwise OkHttp's default GET is used.
        val req = Request.Builder().url(url).apply { if (body != null) post(body) }.build()
        // use closes the response, and bytes() reads the whole body into memory.
        App.okHttp.newCall(req).execute().use { r -> if (r.isSuccessful) r.body?.bytes() else null }
    } catch (_: Exception) { null }

    private fun callJson(url: String, body: RequestBody? = null): JSONObject? =
        call(url, body)?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }

    /**
     * A getter, so each use makes a fresh zero-length body with no content type; endpoints that
     * take no payload still need one to be sent as POST.
     */
    private val EMPTY_BODY get() = ByteArray(0).toRequestBody(null)

    /** 列目录：每项含 name、path、is_dir、size、mtime（秒）、preview（image/video/其它）。 */
    suspend fun listDir(context: Context, path: String, key: String): List<JSONObject>? = withContext(Dispatchers.IO) {
        // A reply without an entries array counts as failure (null), unlike an empty directory,
        // which gives an empty list.
        val arr = callJson(url(context, "list", key, "path" to path))?.optJSONArray("entries") ?: return@withContext null
        List(arr.length()) { arr.getJSONObject(it) }
    }

    /** 图片/视频的原始字节地址，可直接交给解码器或播放器。 */
    fun buildPreviewUrl(context: Context, path: String, key: String): String = url(context, "preview", key, "path" to path)

    suspend fun loadThumbnail(context: Context, path: String, key: String): Bitmap? = withContext(Dispatchers.IO) {
        // decodeByteArray returns null for bytes that are not an image, so failed requests and bad
        // data both yield null.
        call(url(context, "thumb", key, "path" to path))?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    suspend fun fetchVideoMeta(context: Context, path: String, key: String): VideoMeta = withContext(Dispatchers.IO) {
        val o = callJson(url(context, "video_meta", key, "path" to path))
        // Fractional seconds are truncated, so 12.9 becomes 12; a failed request or a missing
        // field gives 0.
        VideoMeta(o?.optDouble("duration", 0.0)?.toInt() ?: 0)
    }

    /** 媒体库（分类 + 视频）；请求失败或库里没有视频时返回 null。 */
    suspend fun loadMediaLibrary(context: Context, key: String): Library? = withContext(Dispatchers.IO) {
        val o = callJson(url(context, "media_library", key, "dir" to LIBRARY_DIR)) ?: return@withContext null
        // Missing arrays are treated as empty rather than as a failed request.
        val cats = o.optJSONArray("categories") ?: JSONArray()
        val vids = o.optJSONArray("videos") ?: JSONArray()
        val videos = List(vids.length()) { i ->
            vids.getJSONObject(i).let { MediaEntry(it.optString("path"), it.optString("name"), it.optString("category")) }
        }
        if (videos.isEmpty()) null else Library(List(cats.length()) { cats.getString(it) }, videos)
    }

    /** 把内置演示视频（R.raw.media_demo）传到媒体库的「演示」分类；成功返回 true。 */
    suspend fun ensureDemoVideo(context: Context, key: String): Boolean = withContext(Dispatchers.IO) {
        val tmp = File(context.cacheDir, DEMO_NAME)
        try {
            // The raw resource is copied into a real file first, because uploadVideo reads either
            // a content URI or a file path.
            context.resources.openRawResource(R.raw.media_demo).use { input -> tmp.outputStream().use { input.copyTo(it) } }
            // uploadVideo's true or false becomes the result, and its progress callback is
            // ignored; an exception from the copy gives false.
            uploadVideo(tmp.absolutePath, context.applicationContext, "$LIBRARY_DIR/$DEMO_CATEGORY", key, DEMO_NAME) {}
        } catch (_: Exception) {
            false
        } finally {
            // The temporary copy is removed whether or not the upload succeeded.
            tmp.delete()
        }
    }

    // ── 用户数据（点赞 / 收藏 / 留言 / 隐藏 / 静音）─────────────────────────────

    private fun toJson(d: UserData): JSONObject = JSONObject()
        .put("likes", JSONArray(d.likes))
        .put("favorites", JSONArray(d.favorites))
        .put("comments", JSONArray(d.comments.map { g ->
            JSONObject().put("path", g.path)
                .put("items", JSONArray(g.items.map { JSONObject().put("text", it.text).put("ts", it.ts) }))
        }))
        .put("hidden", JSONArray(d.hidden))
        .put("quiet", JSONArray(d.quiet))

    /**
     * A missing array gives an empty list, and each item is read with optString.
     */
    private fun strings(a: JSONArray?): List<String> = if (a == null) emptyList() else List(a.length()) { a.optString(it) }

    /**
     * Mirrors toJson field by field; every missing key falls back to an empty list, so partial
     * JSON still parses, while a comment item that is not an object makes getJSONObject throw.
     */
    private fun fromJson(o: JSONObject): UserData {
        val groups = o.optJSONArray("comments") ?: JSONArray()
        return UserData(
            likes = strings(o.optJSONArray("likes")),
            favorites = strings(o.optJSONArray("favorites")),
            comments = List(groups.length()) { i ->
                val g = groups.getJSONObject(i)
                val items = g.optJSONArray("items") ?: JSONArray()
                CommentGroup(g.optString("path"), List(items.length()) { j ->
                    items.getJSONObject(j).let { CommentGroup.Comment(it.optString("text"), it.optLong("ts")) }
                })
            },
            hidden = strings(o.optJSONArray("hidden")),
            quiet = strings(o.optJSONArray("quiet")),
        )
    }

    suspend fun downloadUserData(context: Context, key: String): UserData? = withContext(Dispatchers.IO) {
        // null covers both a failed request and a body that is not a JSON object.
        callJson(url(context, "userdata", key))?.let { fromJson(it) }
    }

    suspend fun uploadUserData(context: Context, data: UserData, key: String): Boolean = withContext(Dispatchers.IO) {
        // Posts the whole UserData as JSON; success means only a 2xx status, and the reply body is
        // not inspected.
        call(url(context, "userdata", key), toJson(data).toString().toRequestBody("application/json; charset=utf-8".toMediaType())) != null
    }

    /**
     * Any parse failure, including a malformed stored string, falls back to a default UserData().
     */
    fun loadLocalUserData(context: Context): UserData =
        runCatching { fromJson(JSONObject(Prefs.get(context, KEY_USER_DATA, "{}"))) }.getOrDefault(UserData())

    fun saveLocalUserData(context: Context, data: UserData) = Prefs.set(context, KEY_USER_DATA, toJson(data).toString())

    // ── 分片上传 ──────────────────────────────────────────────────────────────

    suspend fun ensureDir(context: Context, dir: String, key: String): Boolean = withContext(Dispatchers.IO) {
        // POST with an empty body; only the HTTP status decides the result.
        call(url(context, "mkdir", key, "path" to dir), EMPTY_BODY) != null
    }

    suspend fun uploadInit(context: Context, dir: String, name: String, size: Long, mtime: Long, key: String): UploadInit? =
        withContext(Dispatchers.IO) {
            val o = callJson(url(context, "upload_init", key, "dir" to dir, "name" to name, "size" to size, "mtime" to mtime), EMPTY_BODY)
                ?: return@withContext null
            // chunkSize defaults to 1 shl 20, which is 1048576 bytes, when the server omits it; a
            // missing id becomes an empty string, which uploadVideo treats as nothing to send.
            UploadInit(o.optString("id"), o.optBoolean("done"), o.optLong("offset"), o.optInt("chunkSize", 1 shl 20))
        }

    suspend fun uploadChunk(context: Context, id: String, offset: Long, bytes: ByteArray, key: String): Boolean =
        withContext(Dispatchers.IO) {
            // offset tells the server where these bytes belong in the file.
            call(url(context, "upload_chunk", key, "id" to id, "offset" to offset), bytes.toRequestBody("application/octet-stream".toMediaType())) != null
        }

    suspend fun uploadCommit(context: Context, id: String, key: String): Boolean = withContext(Dispatchers.IO) {
        // Finishes the session opened by uploadInit once every chunk has been sent.
        call(url(context, "upload_commit", key, "id" to id), EMPTY_BODY) != null
    }
}
