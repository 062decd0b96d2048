/*
 * Models the outcomes of a watch request: a playback url on success, or a reason it failed.
 */
package ru.mirelia.tv

sealed class WatchResult {
  data class Ok(val url: String) : WatchResult()
  data object AuthRequired : WatchResult()
  data object SubscriptionRequired : WatchResult()
  data object NoPlayer : WatchResult()
  data class Error(val message: String) : WatchResult()
}
