package com.rennono.nasagant.net

/** 媒体库里的一个视频：NAS 上的相对路径、文件名，以及所在分类（媒体库下的子目录名）。 */
data class MediaEntry(val path: String, val name: String, val category: String)
