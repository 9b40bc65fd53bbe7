package com.rennono.nasagant.data

/**
 * 单条「最近使用」记录。
 */
data class ToolHistoryEntry(
    val tool: String,
    val target: String,
    val ts: Long,
)
