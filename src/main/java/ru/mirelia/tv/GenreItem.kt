/*
 * Holds one entry as a slug, a display name and the integer cnt.
 */
package ru.mirelia.tv

data class GenreItem(val slug: String, val name: String, val cnt: Int)
