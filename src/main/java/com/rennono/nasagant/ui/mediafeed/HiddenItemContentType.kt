package com.rennono.nasagant.ui.mediafeed

import com.rennono.nasagant.net.MediaEntry

private class HiddenItemContentType(
    private val contentType: (MediaEntry) -> Any?,
    private val items: List<MediaEntry>
) : (Int) -> Any? {
    /**
     * Index must be within items; null is a valid content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
