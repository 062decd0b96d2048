package ru.mirelia.tv

// ── Авторизация / профиль ──────────────────────────────────────────────────
data class Me(
    val user: User?,
    val subActive: Boolean,
    val subDaysLeft: Int,
    val subUntil: String?,
    val counts: Counts? = null,
)
