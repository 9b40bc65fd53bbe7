package com.rennono.nasagant.ui.totp

// Default per-item lookup for the token list: always null.
@Suppress("FunctionNaming")
internal object TotpItemNullContentType : (Any?) -> Nothing? {
    /**
     * Typed Nothing? so it fits any nullable-result slot without a cast.
     */
    override operator fun invoke(p: Any?): Nothing? = null
}
