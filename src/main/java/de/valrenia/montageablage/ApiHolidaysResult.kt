/*
 * Bundles a success flag, holiday JSON objects, an enabled flag defaulting to false, and an
 * optional error.
 */
package de.valrenia.montageablage

import org.json.JSONObject

data class ApiHolidaysResult(
  val success: Boolean,
  val holidays: List<JSONObject> = emptyList(),
  val enabled: Boolean = false,
  val error: String? = null
)
