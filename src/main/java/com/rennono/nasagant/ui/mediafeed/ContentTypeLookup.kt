package com.rennono.nasagant.ui.mediafeed

import com.rennono.nasagant.net.MediaEntry

/**
 * Maps a grid index to its entry's content type. The index must lie within items.
 */
class ContentTypeLookup(
    private val contentType: (MediaEntry) -> Any?,
    private val items: List<MediaEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
