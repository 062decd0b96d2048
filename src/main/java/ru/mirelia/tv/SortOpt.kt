package ru.mirelia.tv

/** Вариант сортировки: ключ для API и подпись на кнопке. */
data class SortOpt(val key: String, val label: String)
