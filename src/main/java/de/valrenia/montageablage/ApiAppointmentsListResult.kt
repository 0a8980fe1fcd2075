/*
 * Bundles a success flag, appointment JSON objects (empty by default), and an optional error
 * message.
 */
package de.valrenia.montageablage

import org.json.JSONObject

data class ApiAppointmentsListResult(
  val success: Boolean,
  val appointments: List<JSONObject> = emptyList(),
  val error: String? = null
)
