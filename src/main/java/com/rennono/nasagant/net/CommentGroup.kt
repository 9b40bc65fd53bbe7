/*
 * Nested inside UserData, and MediaFeedRepo serializes it to JSON.
 */
package com.rennono.nasagant.net

/** 一个视频（path）下的留言，按时间先后排列。 */
data class CommentGroup(val path: String, val items: List<Comment>) {
    data class Comment(val text: String, val ts: Long)
}
