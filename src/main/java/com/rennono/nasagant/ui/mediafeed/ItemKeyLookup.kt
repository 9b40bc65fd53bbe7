package com.rennono.nasagant.ui.mediafeed

import com.rennono.nasagant.net.MediaEntry

/**
 * Maps a grid index to its entry's key. The index must lie within items.
 */
class ItemKeyLookup(
    private val key: (MediaEntry) -> Any?,
    private val items: List<MediaEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
