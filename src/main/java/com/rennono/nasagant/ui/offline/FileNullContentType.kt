/*
 * Supplies no content type for any item, always returning null.
 */
package com.rennono.nasagant.ui.offline

private object FileNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
