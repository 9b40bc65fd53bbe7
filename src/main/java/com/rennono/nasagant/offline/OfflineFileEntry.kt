package com.rennono.nasagant.offline

/**
 * 离线缓存中的一项：网页下载的文件（uri 为 content:// 或文件路径），或一个虚拟文件夹（isDir）。
 * dirPath 是所在文件夹的相对路径，根目录为 ""，例如 "a/b"。
 */
data class OfflineFileEntry(
    val uri: String,
    val name: String,
    val mime: String,
    val time: Long,
    val size: Long,
    val isDir: Boolean = false,
    val dirPath: String = "",
)
