package com.rennono.nasagant.net

/** 视频元信息；时长未知时 durationSec 为 0。 */
data class VideoMeta(val durationSec: Int)
