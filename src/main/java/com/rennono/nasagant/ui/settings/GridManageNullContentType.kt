/*
 * Gives every index a null content type; items[i] still throws when i is out of range.
 */
package com.rennono.nasagant.ui.settings

import com.rennono.nasagant.data.ServiceItem

internal class GridManageNullContentType(
    private val items: List<ServiceItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
