package com.rennono.nasagant.ui.web

/**
 * Holds a web URL and its title waiting to be opened by the browser.
 */
object PendingWebView {
    /** URL waiting to be loaded. */
    var url: String? = null

    /** Display title supplied with [url]. */
    var title: String = ""
}
