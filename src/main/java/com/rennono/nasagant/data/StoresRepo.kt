/*
 * Loads the store list from a single HTTP endpoint and maps each store id to a drawable. fetch
 * runs the request on the IO dispatcher and turns each element of the response's data array into a
 * Store. Every failure ends in an empty list.
 */
package com.rennono.nasagant.data

import android.content.Context
import com.rennono.nasagant.App
import com.rennono.nasagant.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * 门店列表：请求 group.php，响应体的 data 数组为门店 JSON。
 */
object StoresRepo {

    const val API_URL = "http://nasagent.example/group/group.php"

    /** 门店 id 对应的图片资源。 */
    fun imageResOf(id: Int): Int = when (id) {
        1 -> R.drawable.store_dsm
        2 -> R.drawable.store_qnap
        3 -> R.drawable.store_zspace
        4 -> R.drawable.store_ugreen
        5 -> R.drawable.store_fnnas
        6 -> R.drawable.store_truenas
        7 -> R.drawable.store_huawei
        8 -> R.drawable.store_lenovo
        // Unmatched ids get store_pic1, including id 0, which fetch assigns when the JSON has no
        // id.
        9 -> R.drawable.store_geekos
        else -> R.drawable.store_pic1
    }

    /** 城市筛选列表 */
    val CITY_LIST = listOf("推荐", "南京", "北京", "深圳", "苏州", "广州")

    /** 任何失败（网络、非 2xx、空响应、解析错误）都返回空列表。 */
    suspend fun fetch(context: Context): List<Store> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(API_URL).get().build()
            // execute() blocks, which is why fetch runs on Dispatchers.IO; use closes the response
            // on every path.
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                val body = resp.body?.string().orEmpty()
                if (body.isEmpty()) return@withContext emptyList()
                // Non-JSON text, or a data field that is missing or is not an array, throws here
                // and ends in an empty list.
                val root = JSONObject(body)
                val arr = root.getJSONArray("data")
                val out = ArrayList<Store>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // The opt* reads turn missing fields into 0 or "". A single element that is
                    // not an object, however, throws and discards the whole list.
                    out += Store(
                        id = o.optInt("id", 0),
                        name = o.optString("name", ""),
                        address = o.optString("address", ""),
                        city = o.optString("city", ""),
                        detail = o.optString("detail", ""),
                    )
                }
                out
            }
        } catch (_: Exception) {
            // Because every Exception is caught here, the caller can never tell a failed request
            // apart from a server that has no stores.
            emptyList()
        }
    }
}
