package com.rennono.nasagant.ui.games

private data class Card(
    val id: Int,
    val suit: Int,
    val rank: Int,
    val faceUp: Boolean,
)

/**
 * All fields are vals, so any state change needs a new instance.
 */
private data class Game(
    val piles: List<List<Card>>,
    val stock: List<Card>,
    val stockDeals: Int = 5,
    val completed: List<Int> = emptyList(),
    val score: Int = 500,
    val moves: Int = 0,
)
