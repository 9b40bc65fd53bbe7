package com.rennono.nasagant.ui.mediafeed

import com.rennono.nasagant.net.MediaEntry

/**
 * A null key lets the grid key items by their position.
 */
private object NullItemKey : (MediaEntry) -> Nothing? {
    override fun invoke(item: MediaEntry): Nothing? = null
}
