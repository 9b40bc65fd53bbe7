/*
 * Plays short effects through one SoundPool looked up by string key, and one looping MediaPlayer
 * track for music. The muted and bgmWanted flags together decide whether music sounds, so unmuting
 * resumes only music that was asked for. Call release last.
 */
package com.rennono.nasagant.ui.games

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool

/** 游戏音频封装：短音效走 SoundPool（低延迟），背景音乐走 MediaPlayer（循环）。 */
class GameAudio(private val context: Context) {

    /**
     * At most four effects can sound at the same time.
     */
    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    private val sfxIds = HashMap<String, Int>()
    private var bgm: MediaPlayer? = null
    private var muted = false
    private var bgmWanted = false   // 是否希望 BGM 处于播放状态（取消静音时据此恢复）

    fun preloadSfx(items: Map<String, Int>) {   // key -> res id
        for ((key, resId) in items) {
            // Loading runs asynchronously; reusing a key overwrites the earlier sample id.
            sfxIds[key] = soundPool.load(context, resId, 1)
        }
    }

    fun playSfx(key: String) {
        if (muted) return
        // Keys never preloaded are ignored silently.
        sfxIds[key]?.let { soundPool.play(it, 1f, 1f, 1, 0, 1f) }
    }

    fun setMuted(m: Boolean) {
        muted = m
        val p = bgm ?: return
        if (m) {
            if (p.isPlaying) p.pause()
        } else {
            if (bgmWanted && !p.isPlaying) p.start()
        }
    }

    fun startBgm(resId: Int, autoPlay: Boolean) {
        // The previous player is freed first; if create returns null, bgm stays null and later
        // music calls do nothing.
        bgm?.release()
        bgm = MediaPlayer.create(context, resId)?.also { it.isLooping = true }
        bgmWanted = autoPlay
        if (bgmWanted && !muted) bgm?.start()
    }

    fun resumeBgm() {
        bgmWanted = true
        if (!muted) bgm?.start()
    }

    fun pauseBgm() {
        bgmWanted = false
        // Clearing bgmWanted here means a later unmute will not restart the music.
        bgm?.pause()
    }

    fun release() {
        bgm?.release(); bgm = null
        soundPool.release()
    }
}
