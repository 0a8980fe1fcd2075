/*
 * Result holder pairing a success flag with an optional JSON payload or error text.
 */
package de.valrenia.montageablage

import org.json.JSONObject

data class ApiWochenplanungBoardResult(
    val success: Boolean,
    val payload: JSONObject? = null,
    val error: String? = null,
)
