/*
 * One process-wide counter, volatile so every thread sees the latest write.
 */
package com.rennono.nasagant.net

/** 沙龙互动未读数：大于 0 时「沙龙互动」直接打开通知页。 */
object ClubUnread {
    @Volatile
    var unread: Int = 0
}
