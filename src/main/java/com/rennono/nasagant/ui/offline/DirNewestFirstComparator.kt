package com.rennono.nasagant.ui.offline

import com.rennono.nasagant.offline.OfflineFileEntry

/**
 * Passing b before a sorts by descending time, so the newest comes first.
 */
internal class DirNewestFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as OfflineFileEntry).time,
        (a as OfflineFileEntry).time,
    )
}
