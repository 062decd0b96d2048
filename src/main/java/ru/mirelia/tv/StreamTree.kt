/*
 * Holds the stream structure: a type string, voices and seasons, both defaulting empty.
 */
package ru.mirelia.tv

data class StreamTree(
    val type: String,
    val voices: List<String> = emptyList(),
    val seasons: List<StreamSeason> = emptyList(),
)
