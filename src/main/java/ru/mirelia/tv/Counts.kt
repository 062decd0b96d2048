package ru.mirelia.tv

/** Счётчики лейблов меню. */
data class Counts(val fav: Int, val wl: Int, val hist: Int, val prog: Int)
