package com.rennono.nasagant.ui.tv

// items 的默认 key：返回 null，按位置复用
private object NullItemKey : (Any?) -> Any? {
    /**
     * With null keys, item state follows the slot, not the entry, when the list reorders.
     */
    override fun invoke(item: Any?): Any? = null
}
