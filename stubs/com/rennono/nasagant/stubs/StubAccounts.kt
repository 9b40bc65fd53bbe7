/*
 * Stand-in state shared by the replacement servers (not part of the app): which account (harmonyUid) each
 * device uid is bound to. The sync replacement writes it on bind/unbind; the push replacement reads it.
 */
package com.rennono.nasagant.stubs

import java.util.concurrent.ConcurrentHashMap

object StubAccounts {
    /** device uid -> harmonyUid of the bound account */
    val boundTo = ConcurrentHashMap<String, String>()
}
