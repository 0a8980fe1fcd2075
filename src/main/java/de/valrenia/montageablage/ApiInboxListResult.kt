/*
 * Bundles a success flag, inbox messages, an unread count that defaults to zero, an optional error
 * and an optional raw JSON object.
 */
package de.valrenia.montageablage

import org.json.JSONObject

data class ApiInboxListResult(
  val success: Boolean,
  val items: List<ApiInboxMessage> = emptyList(),
  val unreadCount: Int = 0,
  val error: String? = null,
  val raw: JSONObject? = null
)
