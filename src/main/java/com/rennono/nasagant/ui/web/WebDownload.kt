package com.rennono.nasagant.ui.web

/** Everything needed to fetch one file requested by the browser. */
internal data class WebDownload(
    val url: String,
    val fileName: String,
    val mimeType: String,
    val referer: String?,
)
