package com.rennono.nasagant.ui.mediafeed

private class CommentsTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : ((Int) -> Any?) {
    /**
     * Maps a grid index to its item's content type; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
