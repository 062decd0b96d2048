/*
 * Pairs a genres list with a categories list, both made of GenreItem entries.
 */
package ru.mirelia.tv

data class Genres(
    val genres: List<GenreItem>,
    val categories: List<GenreItem>
)
