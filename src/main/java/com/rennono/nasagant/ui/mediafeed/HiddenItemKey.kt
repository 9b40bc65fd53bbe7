package com.rennono.nasagant.ui.mediafeed

import com.rennono.nasagant.net.MediaEntry

private class HiddenItemKey(
    private val key: (MediaEntry) -> Any,
    private val items: List<MediaEntry>
) : (Int) -> Any {
    /**
     * Index must be within items; the key comes from that entry.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
