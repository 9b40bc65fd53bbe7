/*
 * Orders offline entries by time descending, because b and a are swapped before comparing.
 */
package com.rennono.nasagant.ui.offline

import com.rennono.nasagant.offline.OfflineFileEntry

internal class FileNewestFirstComparator : Comparator<OfflineFileEntry> {
    override fun compare(a: OfflineFileEntry, b: OfflineFileEntry): Int = compareValues(
        b.time,
        a.time,
    )
}
