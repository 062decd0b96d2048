/*
 * Holds an optional single hero card, a list of hero cards and a list of HomeRow rows.
 */
package ru.mirelia.tv

data class Home(
    val hero: CardItem?,
    val heroes: List<CardItem>,
    val rows: List<HomeRow>
)
