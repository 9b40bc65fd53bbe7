package com.rennono.nasagant.net

/** 「主机:端口」解析结果；没有合法端口时 port 为 -1。 */
data class HostPort(val host: String, val port: Int)
