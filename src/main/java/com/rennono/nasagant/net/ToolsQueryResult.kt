/*
 * Pairs a success flag with result text as a value-compared data class.
 */
package com.rennono.nasagant.net

data class ToolsQueryResult(val ok: Boolean, val text: String)
