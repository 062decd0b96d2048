/*
 * Holds one season: its number, its title and its list of episodes.
 */
package ru.mirelia.tv

data class StreamSeason(val n: Int, val title: String, val episodes: List<StreamEpisode>)
