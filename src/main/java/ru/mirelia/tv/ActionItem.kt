/*
 * Holds one action card's data; icon 0 and null sub mean none given.
 */
package ru.mirelia.tv

data class ActionItem(val id: String, val label: String, val sub: String? = null, val icon: Int = 0)
