/*
 * Bundles a success flag with an unread count and an error message, both null by default.
 */
package de.valrenia.montageablage

data class ApiInboxActionResult(
  val success: Boolean,
  val unreadCount: Int? = null,
  val error: String? = null
)
