package ru.mirelia.tv

/** Полка главной ТВ: заголовок и её элементы. */
data class Shelf(val title: String, val items: List<Any>)
