/*
 * Immutable data holders for cards and the whole game state; a new game defaults to score 500,
 * zero moves and stockDeals 5.
 */
package com.rennono.nasagant.ui.games

/** suit: 0=♠ 1=♥ 2=♣ 3=♦；rank: 1=A … 13=K */
data class Card(
    val id: Int,
    val suit: Int,
    val rank: Int,
    val faceUp: Boolean,
)

data class Game(
    val piles: List<List<Card>>,
    val stock: List<Card>,
    val stockDeals: Int = 5,
    val completed: List<Int> = emptyList(),
    val score: Int = 500,
    val moves: Int = 0,
)
