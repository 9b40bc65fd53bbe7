package com.rennono.nasagant.net

/** CJ 网站验证码 解码结果：原始片段 + 解码后可读字符串 + 解码时刻 */
data class CjDecodedEntry(val raw: String, val decoded: String, val decodedAt: Long = System.currentTimeMillis())
