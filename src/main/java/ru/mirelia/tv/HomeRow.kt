/*
 * Describes one keyed, titled row of cards with three nullable more fields; moreCategory defaults
 * to null.
 */
package ru.mirelia.tv

data class HomeRow(
    val key: String,
    val title: String,
    val items: List<CardItem>,
    val moreType: String?,
    val moreSort: String?,
    val moreCategory: String? = null
)
