package ru.mirelia.tv

/** Устройство пользователя: sid, название, время создания и признак текущего. */
data class Device(val sid: String, val device: String, val createdAt: Long, val current: Boolean)
