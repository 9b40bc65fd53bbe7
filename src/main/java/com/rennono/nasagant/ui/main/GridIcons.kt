/*
 * Maps a numeric service id to the drawable resource shown for it in the service grid, with a
 * fallback icon for unknown ids.
 */
package com.rennono.nasagant.ui.main

import com.rennono.nasagant.R

object GridIcons {
    /**
     * Ids 1 to 34 each have a branch except 17; 17, zero, negatives and anything above 34 fall to
     * else and get the same icon as id 2 (iconResOf(17) returns svc_2_files).
     */
    fun iconResOf(id: Int) = when (id) {
        1 -> R.drawable.svc_1_duplicati
        2 -> R.drawable.svc_2_files
        3 -> R.drawable.svc_3_docker_d
        4 -> R.drawable.svc_4_ipaddr
        5 -> R.drawable.svc_5_dsback
        6 -> R.drawable.svc_6_bbs
        7 -> R.drawable.svc_7_speedtest
        8 -> R.drawable.svc_8_relax
        9 -> R.drawable.svc_9_tldraw
        10 -> R.drawable.svc_10_device
        11 -> R.drawable.svc_11_docker
        12 -> R.drawable.svc_12_setting
        13 -> R.drawable.svc_13_scan
        14 -> R.drawable.svc_14_jellyfin
        15 -> R.drawable.svc_15_helpmgr
        16 -> R.drawable.svc_16_aboutus
        18 -> R.drawable.svc_18_ic_reminder
        19 -> R.drawable.svc_19_ic_downloads
        20 -> R.drawable.svc_20_ic_chat
        21 -> R.drawable.svc_21_ic_debug
        22 -> R.drawable.svc_22_ic_post
        // Drawable names need not follow the svc_<id> pattern, so the id cannot be used to build
        // the resource name.
        23 -> R.drawable.ic_mini_games
        24 -> R.drawable.svc_24_msg_push
        25 -> R.drawable.svc_25_ic_highlights
        26 -> R.drawable.svc_26_ic_deploy
        27 -> R.drawable.svc_27_ic_faq
        28 -> R.drawable.svc_28_ic_params
        29 -> R.drawable.svc_29_totp
        30 -> R.drawable.ic_home_streaming
        31 -> R.drawable.svc_33_ic_overtime
        32 -> R.drawable.svc_32_ic_offline_cache
        // TV 投屏
        33 -> R.drawable.ic_tv_push
        34 -> R.drawable.ic_tools
        else -> R.drawable.svc_2_files
    }
}
