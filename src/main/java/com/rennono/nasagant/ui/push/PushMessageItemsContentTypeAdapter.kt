/*
 * Turns a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.rennono.nasagant.ui.push

class PushMessageItemsContentTypeAdapter(
        private val contentType: (Any?) -> Any?,
        private val data: List<Any>
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(data[index])
    }
