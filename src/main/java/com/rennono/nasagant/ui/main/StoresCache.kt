/*
 * Keeps the store list and selected city in memory across screens.
 */
package com.rennono.nasagant.ui.main

import com.rennono.nasagant.data.Store

/** 门店缓存：同次运行内跨页共享；整 App 重启清空。 */
internal object StoresCache {
    var stores: List<Store>? = null
    var selectedCity: String = "推荐"
}
