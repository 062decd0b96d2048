package ru.mirelia.tv

/** Навигация страниц: текущая страница и их общее число. */
class PageNav(val page: Int, val total: Int)
