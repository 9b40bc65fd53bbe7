package com.rennono.nasagant.ui.mediafeed

import com.rennono.nasagant.net.MediaEntry

/**
 * Gives null for every entry, so no entry supplies its own key.
 */
object DefaultItemKey : (MediaEntry) -> Any? {
    override fun invoke(entry: MediaEntry): Any? = null
}
