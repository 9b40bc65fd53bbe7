/*
 * Turns a key function that takes both index and item into a key lookup by index over items.
 */
package com.rennono.nasagant.ui.settings

import com.rennono.nasagant.data.ServiceItem

internal class GridManageItemKey(
    private val key: (Int, ServiceItem) -> Any,
    private val items: List<ServiceItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
