/*
 * Pairs an actor's name with an optional photo string.
 */
package ru.mirelia.tv

data class ActorItem(val name: String, val photo: String?)
