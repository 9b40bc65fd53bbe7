/*
 * Holds the service catalogue, its default order and its default hidden set, and works out the
 * final display order and each service's page address. byId looks an id up in LIST, so ids absent
 * from it, such as 17, give null. effectiveOrder first puts the custom ids ahead of the default
 * ones. It then moves a few ids next to fixed anchor ids, but never an id that the caller placed
 * in custom. targetUrl maps an id either to a web page or to a page bundled in the app's assets.
 */
package com.rennono.nasagant.data

/**
 * 服务栏目元数据 + 默认顺序 + 默认隐藏集合。
 */
object Services {

    /** 完整服务列表（按 id 索引共用）。 */
    val LIST: List<ServiceItem> = listOf(
        ServiceItem(1, "文件分享"),
        ServiceItem(2, "文件预览"),
        ServiceItem(3, "常用docker"),
        ServiceItem(4, "公网IP"),
        ServiceItem(5, "NAS导航"),
        ServiceItem(6, "沙龙"),
        ServiceItem(7, "速度测试"),
        ServiceItem(8, "休闲小憩"),
        ServiceItem(9, "知名大V"),
        ServiceItem(10, "设备信息"),
        ServiceItem(11, "后端镜像"),
        ServiceItem(12, "系统设置"),
        ServiceItem(13, "扫码识别"),
        ServiceItem(14, "JellyFin"),
        ServiceItem(15, "帮助中心"),
        ServiceItem(16, "关于我们"),
        ServiceItem(18, "消息提醒"),
        ServiceItem(24, "推送消息"),
        ServiceItem(19, "下载中心"),
        ServiceItem(20, "聊天助手"),
        ServiceItem(21, "调试看板"),
        ServiceItem(22, "请求收发"),
        ServiceItem(23, "小游戏"),
        ServiceItem(25, "功能亮点"),
        ServiceItem(26, "部署向导"),
        ServiceItem(27, "常见问题"),
        ServiceItem(28, "参数说明"),
        ServiceItem(29, "二步验证"),
        ServiceItem(30, "家庭流媒体"),
        ServiceItem(31, "加班统计"),
        ServiceItem(32, "离线缓存"),
        ServiceItem(33, "TV推送"),
        ServiceItem(34, "小工具"),
    )

    /** 默认排序。 */
    val DEFAULT_ORDER: List<Int> = listOf(
        1, 2, 3, 4, 6, 5, 7, 8, 9, 34, 30, 33, 31, 10, 11, 29, 13, 14, 12, 18,
        24, 19, 32, 20, 22, 21, 23, 25, 26, 15, 16, 27, 28,
    )

    /** 默认隐藏 id 集合。 */
    val DEFAULT_HIDDEN: Set<Int> = setOf(27, 28, 31)

    fun byId(id: Int): ServiceItem? = LIST.firstOrNull { it.id == id }

    /**
     * 计算最终顺序：custom 在前 + 缺失项补 default；
     * 之后 #30 紧跟 #9 / #32 紧跟 #19 / #33+#31 紧跟 #30 / #34 置于 #30 之前（无 #30 时紧跟 #9）。
     * 已在 custom 中的 id 不再移动。
     */
    fun effectiveOrder(custom: List<Int>): List<Int> {
        // Custom ids keep their given order, and every default id missing from custom is appended
        // in default order; ids in custom that are not in the default stay where they are.
        val base = if (custom.isEmpty()) DEFAULT_ORDER
        else custom + DEFAULT_ORDER.filter { it !in custom }
        // With an empty custom list, DEFAULT_ORDER is returned as it stands and nothing is
        // repositioned.
        if (custom.isEmpty()) return base
        val mut = base.toMutableList()
        fun insertAt(id: Int, anchor: Int, after: Boolean, fallbackAnchor: Int = -1) {
            // An id the caller listed in custom is never moved.
            if (id in custom) return
            val idx = mut.indexOf(id)
            if (idx < 0) return
            // The id is removed before the anchor is searched for, so the anchor index already
            // allows for the shift that removal causes.
            mut.removeAt(idx)
            val anchorIdx = mut.indexOf(anchor)
            val target = when {
                anchorIdx >= 0 -> if (after) anchorIdx + 1 else anchorIdx
                fallbackAnchor >= 0 -> {
                    val fallbackIdx = mut.indexOf(fallbackAnchor)
                    // If neither the anchor nor the fallback anchor is present, the id goes to the
                    // end.
                    if (fallbackIdx >= 0) fallbackIdx + 1 else mut.size
                }
                else -> mut.size
            }
            mut.add(target.coerceAtMost(mut.size), id)
        }
        // The order of these calls matters. For custom=[5,1], the tail 9,34,30,33,31 becomes
        // 9,30,34,33,31 here, then 9,30,31,34,33, then 9,30,33,31,34, and finally 9,34,30,33,31.
        insertAt(30, 9, after = true)
        insertAt(32, 19, after = true)
        insertAt(31, 30, after = true)
        insertAt(33, 30, after = true)
        // When 30 is present, 34 is inserted at 30's index, which puts it just before 30;
        // otherwise it goes just after 9.
        insertAt(34, 30, after = false, fallbackAnchor = 9)
        return mut
    }

    /** 各服务对应的页面地址；没有页面的服务返回 null。 */
    fun targetUrl(id: Int, serverUrl: String): String? {
        Prefs.nasBase(serverUrl)
        // The current time in milliseconds is appended as the radom query value, so those
        // addresses change from call to call.
        val r = System.currentTimeMillis()
        // Ids with no case here, such as 1 or 2, get null.
        return when (id) {
            3 -> "http://nasagent.example/docker/?radom=$r"
            6 -> "http://nasagent.example/club/"
            8 -> "http://nasagent.example/docker/baizaoyin.html?radom=$r"
            9 -> "http://nasagent.example/docker/cherry.html?radom=$r"
            11 -> "http://nasagent.example/docker/image.html"
            15 -> "http://nasagent.example/help/guide.html?radom=$r"
            16 -> "file:///android_asset/about.html"
            25 -> "file:///android_asset/docs/index.html"
            26 -> "file:///android_asset/docs/deploy.html"
            27 -> "file:///android_asset/docs/faq.html"
            28 -> "file:///android_asset/docs/params.html"
            31 -> "file:///android_asset/attendance_index.html"
            else -> null
        }
    }
}
