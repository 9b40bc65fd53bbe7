/*
 * Adapts a per-token content-type function into an index-based one by reading the token at that
 * index.
 */
package com.rennono.nasagant.ui.totp

import com.rennono.nasagant.net.TotpToken

@Suppress("FunctionNaming")
internal class TotpItemContentTypeAt(
    private val contentType: (TotpToken) -> Any?,
    private val items: List<TotpToken>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
