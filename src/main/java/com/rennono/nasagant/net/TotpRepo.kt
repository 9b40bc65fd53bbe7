/*
 * Stores TOTP tokens, builds them from otpauth URIs, computes their current codes and syncs them
 * with a remote endpoint keyed by a sync code. serializeTokens and deserializeTokens define one
 * JSON array format, used both for local storage in Prefs and for the tokens field of the sync
 * payload. deserializeTokens and parseOtpauth apply the same checks: the secret must be valid
 * Base32, digits must be 6 to 8 and period 5 to 3600, with other values falling back to defaults.
 * mergeTokens combines a local list with a pulled list by id, and all network calls run on
 * Dispatchers.IO.
 */
package com.rennono.nasagant.net

import android.content.Context
import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import java.net.URLDecoder
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * TOTP 多令牌：本地缓存 + 同步接口
 * GET  {BASE}/hw_auth/totp_sync_android.php?action=get&code={syncCode}
 * POST {BASE}/hw_auth/totp_sync_android.php?action=set  body: {code, tokens}
 */
object TotpRepo {
    private const val ENDPOINT = "https://totp-sync.example/hw_auth/totp_sync_android.php"
    /**
     * Sent as the X-Api-Key header on both the pull and the push request.
     */
    private const val API_KEY = "YOUR_API_KEY"
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * A character's index in this string is its 5-bit value, and decodeBase32 rejects any
     * character not found here after uppercasing.
     */
    private const val B32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /**
     * The current millis in base 36 plus a random value below 36^4 = 1,679,616, also in base 36,
     * so the random part is 1 to 4 characters long and the total length can vary.
     */
    fun newTokenId(): String {
        val t = System.currentTimeMillis().toString(36)
        val r = (0 until 36 * 36 * 36 * 36).random().toString(36)
        return "$t$r"
    }

    // ---------- Base32 ----------
    fun decodeBase32(input: String): ByteArray? {
        val out = ArrayList<Byte>()
        var buffer = 0
        var bits = 0
        // Lowercase input is accepted, and '=' padding and whitespace anywhere in the string are
        // removed before decoding.
        val cleaned = input.uppercase().replace(Regex("[=\\s]"), "")
        for (ch in cleaned) {
            val idx = B32_ALPHABET.indexOf(ch)
            if (idx < 0) return null
            // Old bits shift off the top of the Int, but only the lowest `bits` bits are ever
            // read, so this overflow does not change the output.
            buffer = (buffer shl 5) or idx
            bits += 5
            if (bits >= 8) {
                out.add(((buffer shr (bits - 8)) and 0xFF).toByte())
                bits -= 8
            }
        }
        // Leftover bits under 8 are dropped. For example, 8 characters give 40 bits and 5 bytes,
        // while 4 characters give 20 bits, 2 bytes and 4 discarded bits. Empty input returns an
        // empty array, not null.
        return out.toByteArray()
    }

    fun isValidSecret(secret: String): Boolean {
        val s = secret.trim()
        // The length is checked on the trimmed text before decoding, so a 7-character secret fails
        // even if it is valid Base32.
        if (s.length !in 8..512) return false
        return decodeBase32(s) != null
    }

    fun normalizeAlgorithm(raw: String): String {
        val x = raw.trim().uppercase()
        return if (x == "SHA256" || x == "SHA512") x else "SHA1"
    }

    // ---------- RFC 6238 ----------
    fun generateCode(token: TotpToken, unixTimeSec: Long): String? {
        val key = decodeBase32(token.secret.trim()) ?: return null
        // SecretKeySpec throws on an empty key, so an empty or padding-only secret returns null
        // here instead.
        if (key.isEmpty()) return null
        // For example, time 95 with period 30 gives counter 3, so every second from 90 to 119
        // yields the same code.
        val counter = unixTimeSec / token.period
        val msg = ByteArray(8)
        for (i in 0 until 8) {
            // Writes the counter as 8 big-endian bytes, so counter 3 becomes seven zero bytes
            // followed by 0x03.
            msg[i] = ((counter ushr (8 * (7 - i))).toInt() and 0xFF).toByte()
        }
        val algo = "Hmac${token.algorithm}"
        val mac = Mac.getInstance(algo)
        mac.init(SecretKeySpec(key, "RAW"))
        val h = mac.doFinal(msg)
        // The low nibble of the last HMAC byte picks a start offset from 0 to 15. If the last byte
        // is 0x5A, the offset is 10 and bytes 10 to 13 are read.
        val offset = (h[h.size - 1].toInt() and 0x0F)
        // Masking the first byte with 0x7F clears the sign bit, so the 31-bit value is never
        // negative.
        val code =
            ((h[offset].toInt() and 0x7F) shl 24) or
                    ((h[offset + 1].toInt() and 0xFF) shl 16) or
                    ((h[offset + 2].toInt() and 0xFF) shl 8) or
                    (h[offset + 3].toInt() and 0xFF)
        var pow = 1L
        repeat(token.digits) { pow *= 10L }
        // With 6 digits, pow is 1,000,000, so a value ending in 001234 becomes "001234" after
        // padding.
        return (code % pow).toString().padStart(token.digits, '0')
    }

    // ---------- otpauth ----------
    fun parseOtpauth(uri: String): TotpToken? {
        val trimmed = uri.trim()
        // The prefix match is case-sensitive, and hotp URIs are rejected.
        if (!trimmed.startsWith("otpauth://totp/")) return null
        val rawAfter = trimmed.substring("otpauth://totp/".length)
        val qIdx = rawAfter.indexOf('?')
        val pathPart = if (qIdx >= 0) rawAfter.substring(0, qIdx) else rawAfter
        val queryPart = if (qIdx >= 0) rawAfter.substring(qIdx + 1) else ""
        val query = HashMap<String, String>()
        for (pair in queryPart.split('&')) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            // Pairs with no '=' or with an empty key are skipped. A repeated key keeps its last
            // value.
            if (i <= 0) continue
            val k = pair.substring(0, i)
            val vRaw = pair.substring(i + 1)
            val v = try {
                // URLDecoder also turns '+' into a space. A malformed escape keeps the raw text
                // instead of failing the parse.
                URLDecoder.decode(vRaw, "UTF-8")
            } catch (e: Exception) {
                vRaw
            }
            query[k] = v
        }
        val secret = (query["secret"] ?: "").trim()
        if (secret.isEmpty() || !isValidSecret(secret)) return null

        val pathDecoded = try {
            URLDecoder.decode(pathPart, "UTF-8")
        } catch (e: Exception) {
            pathPart
        }
        var issuer = (query["issuer"] ?: "").trim()
        var label = pathDecoded.trim()
        // For a path like "Issuer:user", the label becomes "user" and the prefix "Issuer"
        // overrides any issuer query value.
        val colon = pathDecoded.indexOf(':')
        if (colon >= 0) {
            val labelIssuer = pathDecoded.substring(0, colon).trim()
            label = pathDecoded.substring(colon + 1).trim()
            if (labelIssuer.isNotEmpty()) issuer = labelIssuer
        }
        // A placeholder label is set only when both label and issuer are empty.
        if (label.isEmpty() && issuer.isEmpty()) label = "未命名"

        // Missing, non-numeric or out-of-range values fall back silently to 6 digits, 30 seconds
        // and SHA1.
        val digits = query["digits"]?.toIntOrNull()?.takeIf { it in 6..8 } ?: 6
        val period = query["period"]?.toIntOrNull()?.takeIf { it in 5..3600 } ?: 30
        val algorithm = normalizeAlgorithm(query["algorithm"] ?: "SHA1")

        // A fresh id is made on every call, so importing the same URI twice gives two tokens.
        return TotpToken(
            id = newTokenId(),
            issuer = issuer,
            label = label,
            secret = secret,
            digits = digits,
            period = period,
            algorithm = algorithm,
        )
    }

    // ---------- 序列化 ----------
    fun serializeTokens(tokens: List<TotpToken>): String {
        val arr = JSONArray()
        for (t in tokens) {
            val o = JSONObject()
            o.put("id", t.id)
            o.put("issuer", t.issuer)
            o.put("label", t.label)
            o.put("secret", t.secret)
            o.put("digits", t.digits)
            o.put("period", t.period)
            o.put("algorithm", t.algorithm)
            arr.put(o)
        }
        return arr.toString()
    }

    fun deserializeTokens(json: String): List<TotpToken> {
        val trimmed = json.trim()
        if (trimmed.isEmpty()) return emptyList()
        return try {
            val arr = JSONArray(trimmed)
            val out = ArrayList<TotpToken>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id", "")
                val secret = o.optString("secret", "").trim()
                // Entries with no id or an invalid secret are skipped, not rejected as a whole.
                if (id.isEmpty() || secret.isEmpty() || !isValidSecret(secret)) continue
                val digits = o.optInt("digits", 6).takeIf { it in 6..8 } ?: 6
                val period = o.optInt("period", 30).takeIf { it in 5..3600 } ?: 30
                out.add(
                    TotpToken(
                        id = id,
                        issuer = o.optString("issuer", ""),
                        label = o.optString("label", ""),
                        secret = secret,
                        digits = digits,
                        period = period,
                        algorithm = normalizeAlgorithm(o.optString("algorithm", "SHA1")),
                    ),
                )
            }
            out
        } catch (e: Exception) {
            // Any parse failure of the outer array discards everything and returns an empty list.
            emptyList()
        }
    }

    // ---------- 本地存储 ----------
    fun loadLocal(context: Context): List<TotpToken> =
        deserializeTokens(Prefs.get(context, "totpTokensJson", "[]"))

    /**
     * Overwrites the whole stored list, so callers must pass the complete set.
     */
    fun saveLocal(context: Context, tokens: List<TotpToken>) {
        Prefs.set(context, "totpTokensJson", serializeTokens(tokens))
    }

    /**
     * 双向合并：相同 ID 时以云端条目为准，顺序沿用本地；
     * 本地没有的云端条目追加在末尾。
     */
    fun mergeTokens(local: List<TotpToken>, remote: List<TotpToken>): List<TotpToken> {
        // Remote entries win by id, and local order is kept. For example, local [A, B] and remote
        // [B', C] give [A, B', C].
        val remoteMap = HashMap<String, TotpToken>()
        for (t in remote) remoteMap[t.id] = t
        val seen = HashSet<String>()
        val merged = ArrayList<TotpToken>(local.size + remote.size)
        for (lt in local) {
            val rt = remoteMap[lt.id]
            merged.add(rt ?: lt)
            seen.add(lt.id)
        }
        for (rt in remote) {
            if (rt.id !in seen) merged.add(rt)
        }
        return merged
    }

    // ---------- 网络 ----------
    suspend fun pullTokens(syncCode: String): List<TotpToken>? = withContext(Dispatchers.IO) {
        // Returns null both for failures and for an empty sync code, so callers cannot tell a
        // failed pull from an empty remote list only by a null result.
        if (syncCode.isEmpty()) return@withContext null
        try {
            val req = Request.Builder()
                .url("$ENDPOINT?action=get&code=${URLEncoder.encode(syncCode, "UTF-8")}")
                .header("X-Api-Key", API_KEY)
                .get().build()
            // use closes the response even when the lambda returns early through
            // return@withContext.
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val body = resp.body?.string() ?: return@withContext null
                val obj = JSONObject(body)
                // A server reply counts as success only when its JSON code field is 0. A missing
                // field reads as 0 through optInt.
                if (obj.optInt("code") != 0) return@withContext null
                deserializeTokens(obj.optString("tokens", ""))
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun pushTokens(syncCode: String, tokens: List<TotpToken>): Boolean = withContext(Dispatchers.IO) {
        if (syncCode.isEmpty()) return@withContext false
        // The tokens are sent as a serialized JSON string inside the body, matching what
        // pullTokens hands to deserializeTokens.
        val payload = JSONObject().apply {
            put("code", syncCode)
            put("tokens", serializeTokens(tokens))
        }
        try {
            val req = Request.Builder()
                .url("$ENDPOINT?action=set")
                .header("X-Api-Key", API_KEY)
                .post(payload.toString().toRequestBody(JSON_TYPE))
                .build()
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val body = resp.body?.string() ?: return@withContext false
                // Returns true only for an HTTP success whose JSON code field is 0. A body that is
                // not JSON throws and is reported as false.
                JSONObject(body).optInt("code") == 0
            }
        } catch (e: Exception) {
            false
        }
    }
}
