/*
 * Holds a user's id, name and role; email is optional and defaults to null.
 */
package ru.mirelia.tv

data class User(
  val id: Int,
  val username: String,
  val role: String,
  val email: String? = null,
)
