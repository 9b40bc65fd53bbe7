/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.rennono.nasagant.ui.push

object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
