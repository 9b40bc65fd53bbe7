/*
 * Adapts a per-token key function into an index-based one via the token at that index.
 */
package com.rennono.nasagant.ui.totp

import com.rennono.nasagant.net.TotpToken

@Suppress("FunctionNaming")
internal class TotpItemKeyAt(
    private val key: (TotpToken) -> Any,
    private val items: List<TotpToken>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
