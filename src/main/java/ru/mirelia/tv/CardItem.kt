package ru.mirelia.tv

/**
 * Универсальная карточка сетки/рядов для CardPresenter.
 *
 * progress = 0f означает, что полосы прогресса нет.
 */
data class CardItem(
    val id: Int,
    val type: String,
    val typeLabel: String?,
    val title: String,
    val year: Int?,
    val season: String?,
    val quality: String?,
    val rating: Double?,
    val poster: String?,
    val backdrop: String?,
    val progress: Float = 0f,
    val entryId: Long? = null,
)
