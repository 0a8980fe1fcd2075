/*
 * Holds live team data as raw JSON objects; nowTime and today default to empty strings.
 */
package de.valrenia.montageablage

import org.json.JSONObject

data class ApiTeamsLiveResult(
    val success: Boolean,
    val teams: List<JSONObject> = emptyList(),
    val nowTime: String = "",
    val today: String = "",
    val error: String? = null
)
