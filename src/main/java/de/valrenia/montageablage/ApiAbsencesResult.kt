/*
 * Bundles a success flag, absence records as JSON objects (empty by default), and an optional
 * error message.
 */
package de.valrenia.montageablage

import org.json.JSONObject

data class ApiAbsencesResult(
  val success: Boolean,
  val absences: List<JSONObject> = emptyList(),
  val error: String? = null
)
