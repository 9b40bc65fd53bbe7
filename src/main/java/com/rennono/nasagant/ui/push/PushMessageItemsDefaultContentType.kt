/*
 * Gives the same null content type for every item, so all items count as one type.
 */
package com.rennono.nasagant.ui.push

// ── Key / ContentType lambdas ────────────────────────────────────────────────
object PushMessageItemsDefaultContentType : (Any?) -> Any? {
            override fun invoke(it: Any?) = null
        }
