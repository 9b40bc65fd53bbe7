/*
 * Orders bind history items newest first by comparing boundAt with the arguments swapped.
 */
package com.rennono.nasagant.ui.main

import com.rennono.nasagant.net.UniqueCode

class BoundAtDescendingComparator : Comparator<UniqueCode.BindHistoryItem> {
    override fun compare(a: UniqueCode.BindHistoryItem, b: UniqueCode.BindHistoryItem): Int =
        b.boundAt.compareTo(a.boundAt)
}
