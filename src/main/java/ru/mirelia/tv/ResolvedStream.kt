package ru.mirelia.tv

/** Результат разрешения фильма/серии для плеера. */
data class ResolvedStream(
    val file: String,
    val variants: List<Pair<Int, String>>,
    val duration: Int,
    val voice: String,                // выбранная озвучка
    val season: Int?,
    val episode: Int?,
    val episodeTitle: String?,
)
