/*
 * Reads and writes the nickname and a JPEG avatar stored as Base64 in Prefs. One decoded Bitmap is
 * kept in memory, keyed by the exact string it came from. memoryAvatar compares that key with the
 * stored string, so any later change to the stored avatar makes the cache miss instead of
 * returning an old image. saveLocalProfile and decode fill the cache, while savePairedProfile and
 * clearProfile drop it.
 */
package com.rennono.nasagant.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.rennono.nasagant.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * 本机昵称/头像：昵称存 Prefs profileNickname，头像存 Prefs profileAvatar（JPEG 的 Base64），
 * 与手机端扫码配对时推给 TV 的是同一格式。解码后的头像在内存里缓存一份。
 */
object ProfileSync {
    /** 头像边长上限，保证 Base64 串在配对推送的 48 000 字符以内。 */
    private const val AVATAR_SIZE = 160

    /** 内存缓存：对应的 Base64 串 → 解码出的 Bitmap。 */
    @Volatile
    private var memory: Pair<String, Bitmap>? = null

    fun cachedNickname(context: Context): String = Prefs.get(context, Prefs.KEY_PROFILE_NICKNAME, "")

    /** 内存里已解码的头像；只在它仍是已存头像时返回，不在调用线程上解码。 */
    fun memoryAvatar(context: Context): Bitmap? {
        val m = memory ?: return null
        return if (m.first == Prefs.get(context, Prefs.KEY_PROFILE_AVATAR, "")) m.second else null
    }

    /** 从已存的 Base64 解码头像（IO 上），并放入内存缓存；没有头像返回 null。 */
    suspend fun loadAvatar(context: Context): Bitmap? = withContext(Dispatchers.IO) {
        // A cache hit skips decoding; a miss decodes the stored string, and decode refills the
        // cache.
        memoryAvatar(context) ?: decode(Prefs.get(context, Prefs.KEY_PROFILE_AVATAR, ""))
    }

    /** 把已存资料重新读进内存缓存，之后 memoryAvatar 即为最新头像。 */
    suspend fun refresh(context: Context) {
        // The returned bitmap is dropped; only the cache update matters here.
        loadAvatar(context)
    }

    /** 保存昵称与头像（头像为 null 时保留原头像）。阻塞调用，调用方自行切到 IO。 */
    fun saveLocalProfile(context: Context, nickname: String, avatar: Bitmap?) {
        // The nickname is trimmed and written even when avatar is null.
        Prefs.set(context, Prefs.KEY_PROFILE_NICKNAME, nickname.trim())
        if (avatar != null) {
            val scaled = if (avatar.width > AVATAR_SIZE || avatar.height > AVATAR_SIZE) {
                // One factor keeps the aspect ratio; for example 640x480 gives f = 0.25 and a
                // 160x120 bitmap, and maxOf(1, …) keeps a very thin image from reaching a width or
                // height of 0.
                val f = AVATAR_SIZE.toFloat() / maxOf(avatar.width, avatar.height)
                Bitmap.createScaledBitmap(avatar, maxOf(1, (avatar.width * f).toInt()), maxOf(1, (avatar.height * f).toInt()), true)
            } else avatar
            val out = ByteArrayOutputStream()
            // JPEG at quality 85; NO_WRAP keeps the Base64 on one line without newlines.
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
            val str = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            Prefs.set(context, Prefs.KEY_PROFILE_AVATAR, str)
            // Keyed by the string just stored, so memoryAvatar matches it at once.
            memory = str to scaled
        }
    }

    suspend fun saveProfile(context: Context, avatar: Bitmap, nickname: String) =
        withContext(Dispatchers.IO) { saveLocalProfile(context, nickname, avatar) }

    suspend fun saveNickname(context: Context, nickname: String) =
        withContext(Dispatchers.IO) { saveLocalProfile(context, nickname, null) }

    /** 扫码配对时手机端推来的昵称与头像（Base64 串，可为空）原样落盘。 */
    fun savePairedProfile(context: Context, nickname: String, avatar: String) {
        Prefs.set(context, Prefs.KEY_PROFILE_NICKNAME, nickname.trim())
        Prefs.set(context, Prefs.KEY_PROFILE_AVATAR, avatar.trim())
        // The pushed string is not decoded here, so the cache is cleared and the next loadAvatar
        // decodes it.
        memory = null
    }

    /** 配对推送用的头像串（调用方再检查长度）。 */
    fun avatarForPairPush(context: Context): String = Prefs.get(context, Prefs.KEY_PROFILE_AVATAR, "")

    fun clearProfile(context: Context) {
        Prefs.set(context, Prefs.KEY_PROFILE_NICKNAME, "")
        Prefs.set(context, Prefs.KEY_PROFILE_AVATAR, "")
        memory = null
    }

    private fun decode(str: String): Bitmap? {
        if (str.isEmpty()) return null
        return try {
            val bytes = Base64.decode(str, Base64.DEFAULT)
            // Bytes that are not an image make decodeByteArray return null and leave the cache as
            // it was; invalid Base64 throws and is caught below.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { memory = str to it }
        } catch (e: Exception) {
            null
        }
    }
}
