package com.rennono.nasagant.ui.mediafeed

/**
 * Shared callback that does nothing, used where a handler is required.
 */
internal object CommentsTabNoopAction : (() -> Unit) {
    override fun invoke() {}
}
