/*
 * Stores the offline file list as a JSON array in Prefs, with virtual folders layered on top.
 * Folders are entries with isDir set, and each entry's place is its dirPath string rather than a
 * real directory. Every change goes through edit, which reads the list and runs a block that
 * returns a new list, or null to refuse the change. It saves under one lock, so concurrent edits
 * in this process do not overwrite each other. Files are matched by uri and folders by pathOf.
 * Only delete, deleteDir and rename touch real files; moves and folder changes only rewrite paths.
 */
package com.rennono.nasagant.offline

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.rennono.nasagant.data.Prefs
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** 离线缓存清单（Prefs offlineFilesJson）：下载记录、虚拟文件夹与文件操作 */
object OfflineFiles {
    private const val APK_MIME = "application/vnd.android.package-archive"
    private val lock = Any()

    fun list(ctx: Context): List<OfflineFileEntry> {
        // Unparsable JSON gives an empty list, and missing fields take the opt defaults; an item
        // that is not an object still makes getJSONObject throw.
        val arr = runCatching { JSONArray(Prefs.get(ctx, Prefs.KEY_OFFLINE_FILES, "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            OfflineFileEntry(
                o.optString("uri"), o.optString("name"), o.optString("mime"), o.optLong("time"),
                o.optLong("size"), o.optBoolean("isDir"), o.optString("dirPath"),
            )
        }
    }

    private fun save(ctx: Context, list: List<OfflineFileEntry>) {
        val arr = JSONArray()
        for (e in list) {
            arr.put(
                JSONObject().put("uri", e.uri).put("name", e.name).put("mime", e.mime).put("time", e.time)
                    .put("size", e.size).put("isDir", e.isDir).put("dirPath", e.dirPath),
            )
        }
        // The whole list is rewritten on every save.
        Prefs.set(ctx, Prefs.KEY_OFFLINE_FILES, arr.toString())
    }

    /** 改写清单：block 返回新清单，null 表示不改并返回 false */
    private fun edit(ctx: Context, block: (List<OfflineFileEntry>) -> List<OfflineFileEntry>?): Boolean =
        synchronized(lock) { block(list(ctx))?.also { save(ctx, it) } != null }

    /** 文件夹自身的相对路径，如 dirPath "a"、name "b" → "a/b" */
    fun pathOf(e: OfflineFileEntry): String = if (e.dirPath.isEmpty()) e.name else "${e.dirPath}/${e.name}"

    /**
     * Matches the folder itself or any descendant; the slash keeps folder ab from counting as
     * under a.
     */
    private fun isUnder(dirPath: String, path: String) = dirPath == path || dirPath.startsWith("$path/")

    /**
     * Names are unique per folder and per kind, so a file and a folder may share a name.
     */
    private fun taken(list: List<OfflineFileEntry>, name: String, dirPath: String, isDir: Boolean) =
        list.any { it.name == name && it.dirPath == dirPath && it.isDir == isDir }

    /**
     * Rejects blank names, any slash (which would break path splitting), and . or .. after
     * trimming.
     */
    private fun validName(name: String) = name.isNotBlank() && '/' !in name && name.trim() != "." && name.trim() != ".."

    /** 下载完成后记一笔（放在根目录）；同一 uri 的旧记录被替换 */
    fun record(ctx: Context, e: OfflineFileEntry) {
        // The new entry goes first; folder entries are never dropped by the uri match.
        edit(ctx) { list -> listOf(e) + list.filter { it.isDir || it.uri != e.uri } }
    }

    fun delete(ctx: Context, e: OfflineFileEntry): Boolean {
        // The real file is deleted before the list is checked, so it goes even when the entry is
        // missing and edit returns false.
        deleteFile(ctx, e)
        return edit(ctx) { list -> if (list.any { !it.isDir && it.uri == e.uri }) list.filter { it.isDir || it.uri != e.uri } else null }
    }

    /** 删除文件夹及其中的全部文件与子文件夹 */
    fun deleteDir(ctx: Context, e: OfflineFileEntry): Boolean {
        val path = pathOf(e)
        return edit(ctx) { list ->
            if (list.none { it.isDir && pathOf(it) == path }) return@edit null
            // Takes the folder itself plus every entry whose dirPath lies under its path; deleting
            // a/b removes folder b in a, its files and a/b/c, but not a/bc.
            val (gone, kept) = list.partition { (it.isDir && pathOf(it) == path) || isUnder(it.dirPath, path) }
            // Real files are deleted inside the locked edit; folder entries have no file behind
            // them.
            gone.filter { !it.isDir }.forEach { deleteFile(ctx, it) }
            kept
        }
    }

    fun rename(ctx: Context, e: OfflineFileEntry, newName: String): Boolean {
        val name = newName.trim()
        if (!validName(name)) return false
        // Keeping the same name counts as success without touching the file or the list.
        if (name == e.name) return true
        return edit(ctx) { list ->
            if (taken(list, name, e.dirPath, false)) return@edit null
            // The real file is renamed inside the lock before the list changes; if the rename
            // fails, the edit is refused.
            val uri = renameFile(ctx, e, name) ?: return@edit null
            // Every file entry with the old uri gets the new uri and name, because renaming a
            // plain file changes its path.
            list.map { if (!it.isDir && it.uri == e.uri) it.copy(uri = uri, name = name) else it }
        }
    }

    fun renameDir(ctx: Context, e: OfflineFileEntry, newName: String): Boolean {
        val name = newName.trim()
        if (!validName(name)) return false
        if (name == e.name) return true
        return relocateDir(ctx, e, e.dirPath, name)
    }

    fun move(ctx: Context, e: OfflineFileEntry, targetDir: String): Boolean {
        // Moving into the current folder succeeds without any change.
        if (targetDir == e.dirPath) return true
        return edit(ctx) { list ->
            if (taken(list, e.name, targetDir, false)) return@edit null
            list.map { if (!it.isDir && it.uri == e.uri) it.copy(dirPath = targetDir) else it }
        }
    }

    /** 不能移进自身或其子文件夹 */
    fun moveDir(ctx: Context, e: OfflineFileEntry, targetDir: String): Boolean {
        if (targetDir == e.dirPath) return true
        // For example, moving a/b into a/b/c is refused because a/b/c lies under a/b.
        if (isUnder(targetDir, pathOf(e))) return false
        return relocateDir(ctx, e, targetDir, e.name)
    }

    private fun relocateDir(ctx: Context, e: OfflineFileEntry, dirPath: String, name: String): Boolean {
        val old = pathOf(e)
        // For example, dirPath x and name b give x/b; an empty dirPath gives just the name.
        val new = if (dirPath.isEmpty()) name else "$dirPath/$name"
        return edit(ctx) { list ->
            if (taken(list, name, dirPath, true)) return@edit null
            list.map {
                when {
                    it.isDir && pathOf(it) == old -> it.copy(name = name, dirPath = dirPath)
                    // Descendants keep their tail below the old path; with old a/b and new x/b, an
                    // item at a/b/c moves to x/b/c.
                    isUnder(it.dirPath, old) -> it.copy(dirPath = new + it.dirPath.removePrefix(old))
                    else -> it
                }
            }
        }
    }

    fun createDir(ctx: Context, name: String, currentDir: String): Boolean {
        val n = name.trim()
        if (!validName(n)) return false
        // A new folder has an empty uri, size 0 and the current time.
        return edit(ctx) { list ->
            if (taken(list, n, currentDir, true)) null
            else list + OfflineFileEntry("", n, "", System.currentTimeMillis(), 0, true, currentDir)
        }
    }

    /**
     * Text after the last dot, lowercased; a name with no dot gives an empty string.
     */
    private fun ext(e: OfflineFileEntry) = e.name.substringAfterLast('.', "").lowercase()

    /**
     * Either the extension or the MIME type is enough.
     */
    fun isApk(e: OfflineFileEntry): Boolean = !e.isDir && (ext(e) == "apk" || e.mime == APK_MIME)

    fun isImage(e: OfflineFileEntry): Boolean = !e.isDir &&
        (e.mime.startsWith("image/") || ext(e) in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif"))

    fun isVideo(e: OfflineFileEntry): Boolean = !e.isDir &&
        (e.mime.startsWith("video/") || ext(e) in setOf("mp4", "mkv", "webm", "mov", "avi", "m4v", "3gp", "ts", "flv"))

    /** 其他应用可读的 uri：content:// 原样，文件路径经 FileProvider */
    fun contentUri(ctx: Context, e: OfflineFileEntry): Uri =
        if (e.uri.startsWith("content://")) Uri.parse(e.uri)
        else FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", File(e.uri))

    private fun mimeOf(e: OfflineFileEntry) = if (isApk(e)) APK_MIME else e.mime.ifEmpty { "*/*" }

    /** 用外部应用打开；APK 拉起系统安装器 */
    fun open(ctx: Context, e: OfflineFileEntry) {
        try {
            // NEW_TASK lets a non-activity context start it, and the read grant lets the other app
            // open the content URI.
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(contentUri(ctx, e), mimeOf(e))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(ctx, "没有可打开该文件的应用", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            // Any other failure is reported as the file no longer existing.
            Toast.makeText(ctx, "文件已不存在", Toast.LENGTH_SHORT).show()
        }
    }

    fun share(ctx: Context, e: OfflineFileEntry) {
        try {
            val send = Intent(Intent.ACTION_SEND).setType(mimeOf(e))
                .putExtra(Intent.EXTRA_STREAM, contentUri(ctx, e))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK goes on the chooser, since that is the intent actually started.
            ctx.startActivity(Intent.createChooser(send, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            Toast.makeText(ctx, "分享失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun deleteFile(ctx: Context, e: OfflineFileEntry) {
        runCatching {
            // Failures are swallowed; callers update the list either way.
            if (e.uri.startsWith("content://")) ctx.contentResolver.delete(Uri.parse(e.uri), null, null)
            else File(e.uri).delete()
        }
    }

    /** 改真实文件名，返回新 uri；失败返回 null */
    private fun renameFile(ctx: Context, e: OfflineFileEntry, name: String): String? = runCatching {
        if (e.uri.startsWith("content://")) {
            val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name) }
            // A content URI keeps its uri and only changes DISPLAY_NAME; zero updated rows gives
            // null.
            e.uri.takeIf { ctx.contentResolver.update(Uri.parse(e.uri), values, null, null) > 0 }
        } else {
            val target = File(File(e.uri).parentFile, name)
            // Refuses to overwrite an existing file; the new absolute path becomes the entry's
            // uri.
            e.uri.let { if (!target.exists() && File(it).renameTo(target)) target.absolutePath else null }
        }
    }.getOrNull()
}
