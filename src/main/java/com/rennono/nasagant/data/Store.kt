/*
 * Holds a single store parsed from the stores API. Its phone number does not come from the JSON
 * but is looked up from the store's id.
 */
package com.rennono.nasagant.data

/**
 * 官方门店。
 */
data class Store(
    val id: Int,
    val name: String,
    val address: String,
    val city: String,
    val detail: String,
) {
    /** 按 id 本地填写的联系电话，未知 id 为空串。 */
    val phone: String
        get() = when (id) {
            1 -> "400-000-7875"
            2 -> "0533-3779884"
            3 -> "400-010-5055"
            4 -> "0755-28066995"
            6 -> "1-866-878-3627"
            7 -> "950800"
            8 -> "400-990-8888"
            else -> ""
        }
}
