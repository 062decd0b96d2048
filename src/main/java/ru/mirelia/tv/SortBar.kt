package ru.mirelia.tv

/** Sort options for a card grid and the key of the currently selected one. */
class SortBar(val current: String, val options: List<SortOpt>)
