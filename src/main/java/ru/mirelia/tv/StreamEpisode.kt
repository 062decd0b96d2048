/*
 * Holds one episode: its number, its title and the voice names offered.
 */
package ru.mirelia.tv

data class StreamEpisode(val n: Int, val title: String, val voices: List<String>)
