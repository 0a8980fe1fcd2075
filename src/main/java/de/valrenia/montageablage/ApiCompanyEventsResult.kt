/*
 * Bundles a success flag, event JSON objects (empty by default), and an optional error message.
 */
package de.valrenia.montageablage

import org.json.JSONObject

data class ApiCompanyEventsResult(
  val success: Boolean,
  val events: List<JSONObject> = emptyList(),
  val error: String? = null
)
