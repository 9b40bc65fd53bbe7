package com.rennono.nasagant.data

import android.content.Context
import kotlin.random.Random

/** Plain SharedPreferences-backed string store for app settings. Typed helpers
 *  below cover values with extra logic (URL trimming, grid ordering, migrations);
 *  anything else uses [get]/[set] directly with its own KEY const. */
object Prefs {
    private const val FILE = "nasagant"

    const val DEFAULT_HIDDEN_CSV = ""

    // Used when no server URL has been saved yet.
    const val DEFAULT_SERVER_URL = "http://nas.example:801/upload"

    const val DEFAULT_UPDATE_HOST = ""

    const val KEY_SERVER_URL = "serverUrl"
    const val KEY_WEBDAV_URL = ""
    // Hostname only; any "http://" or "https://" prefix is stripped in [updateHost].
    const val KEY_UPDATE_HOST = "updateHost"
    // CSV string of hidden grid ids ("22,29"). Empty = show everything.
    const val KEY_HIDDEN_IDS = "hiddenGridIds"
    // CSV of grid card ids in saved order. Empty = default order.
    const val KEY_GRID_ORDER = "gridOrder"
    // Set to "1" once [migrateUnifiedServiceIds] has run.
    const val KEY_IDS_UNIFIED = "serviceIdsUnified"
    // Set to "1" once [migrateHiddenIds] has run.
    const val KEY_OT_GRID_MIGRATED = "otGridMigrated"
    const val KEY_REMINDER_PLANS_JSON = "reminderPlansJson"
    const val KEY_PROFILE_AVATAR = "profileAvatar"
    const val KEY_PROFILE_NICKNAME = "profileNickname"
    const val KEY_SERVER_CODE = "serverUserCode"
    const val KEY_SERVER_CODE_BOUND = "serverUserCodeBound"
    const val KEY_SERVER_CODE_UID = "serverUserCodeUid"
    const val KEY_LAST_SEEN_MSG_ID = "lastSeenMsgId"
    const val KEY_LAST_NOTIFIED_MSG_ID = "lastNotifiedMsgId"
    const val KEY_DEVICE_UID = "deviceUid"
    const val KEY_CLUB_CODE = "clubUserCode"
    const val KEY_JELLYFIN_URL = "jellyfinUrl"
    const val KEY_TV_LAST_PUSH_ID = "tvLastPushId"
    const val KEY_BANNER_TS = "homeBannerTs"
    const val KEY_OFFLINE_FILES = "offlineFilesJson"
    const val KEY_TOTP_TOKENS = "totpTokensJson"
    const val KEY_CJ_DECODED = "cjDecodedJson"
    const val KEY_CLIP_HANDLED = "clipHandledText"
    // Shortcut links — see NavLinks.
    const val KEY_NAV_LINKS = "navLinks"

    fun get(context: Context, key: String, default: String): String {
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        return prefs.getString(key, default) ?: default
    }

    fun set(context: Context, key: String, value: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    fun serverUrl(context: Context): String = get(context, KEY_SERVER_URL, DEFAULT_SERVER_URL).trim()

    /** The stored update host, trimmed and without any "http://" or "https://" prefix. */
    fun updateHost(context: Context): String =
        get(context, KEY_UPDATE_HOST, DEFAULT_UPDATE_HOST).trim()
            .removePrefix("http://").removePrefix("https://")
            .ifEmpty { DEFAULT_UPDATE_HOST }

    fun hiddenIds(context: Context): Set<Int> =
        get(context, KEY_HIDDEN_IDS, "").split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()

    fun setHiddenIds(context: Context, ids: Set<Int>) =
        set(context, KEY_HIDDEN_IDS, ids.sorted().joinToString(","))

    /** Runs once, ever — see [KEY_IDS_UNIFIED]. Remaps the saved grid order and,
     *  if stored, the hidden ids to the unified service ids: 30 is dropped,
     *  31 becomes 30 and 33 becomes 31. */
    fun migrateUnifiedServiceIds(context: Context) {
        if (get(context, KEY_IDS_UNIFIED, "") == "1") return
        set(context, KEY_IDS_UNIFIED, "1")

        val order = gridOrder(context)
        if (order.isNotEmpty()) {
            val migrated = order.mapNotNull(::remapUnifiedId)
            setGridOrder(context, migrated)
        }

        if (context.getSharedPreferences(FILE, Context.MODE_PRIVATE).contains(KEY_HIDDEN_IDS)) {
            val hidden = hiddenIds(context).mapNotNull(::remapUnifiedId).toSet()
            setHiddenIds(context, hidden)
        }
    }

    private fun remapUnifiedId(id: Int): Int? = when (id) {
        30 -> null
        31 -> 30
        33 -> 31
        else -> id
    }

    /** Runs once, ever — see [KEY_OT_GRID_MIGRATED]. Hides grid id 31 by default. */
    fun migrateHiddenIds(context: Context) {
        if (get(context, KEY_OT_GRID_MIGRATED, "") == "1") return
        set(context, KEY_OT_GRID_MIGRATED, "1")
        val current = hiddenIds(context).toMutableSet()
        if (current.add(31)) setHiddenIds(context, current)
    }

    fun gridOrder(context: Context): List<Int> =
        get(context, KEY_GRID_ORDER, "").split(",").mapNotNull { it.trim().toIntOrNull() }

    fun setGridOrder(context: Context, ids: List<Int>) =
        set(context, KEY_GRID_ORDER, ids.joinToString(","))

    /** Strips a pasted "/upload" or trailing "/" off whatever's in [serverUrl]
     *  so it can be used as a bare NAS base URL, e.g.
     *  http://host:801/upload -> http://host:801. */
    fun nasBase(serverUrl: String): String =
        serverUrl.replace(Regex("/upload/?$"), "").replace(Regex("/+$"), "")

    /** User-configured Jellyfin server URL, trimmed. Empty until the user saves it. */
    fun jellyfinUrl(context: Context): String = get(context, KEY_JELLYFIN_URL, "").trim()

    /** Random 10-character club code; a new one is generated and stored whenever
     *  the saved code isn't exactly 10 characters long. */
    fun clubUserCode(context: Context): String {
        val current = get(context, KEY_CLUB_CODE, "")
        if (current.length == 10) return current
        val chars = "abcdefghjkmnpqrstuvwxyz23456789"
        val code = buildString { repeat(10) { append(chars.random(Random.Default)) } }
        set(context, KEY_CLUB_CODE, code)
        return code
    }
}
