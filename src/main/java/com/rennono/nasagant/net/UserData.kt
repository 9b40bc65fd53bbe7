/*
 * Holds a user's likes, favorites, comments, hidden and quiet lists, each empty by default.
 */
package com.rennono.nasagant.net

data class UserData(
    val likes: List<String> = emptyList(),
    val favorites: List<String> = emptyList(),
    val comments: List<CommentGroup> = emptyList(),
    val hidden: List<String> = emptyList(),
    val quiet: List<String> = emptyList(),
)
