package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.MediaFeedRepo
import com.rennono.nasagant.net.VideoMeta

suspend fun loadVideoMeta(
    repo: MediaFeedRepo,
    context: Context,
    entry: MediaEntry,
    metaKey: String,
): VideoMeta {
    // Only the entry's path reaches the repository; metaKey is passed through unchanged.
    return repo.fetchVideoMeta(context, entry.path, metaKey)
}
