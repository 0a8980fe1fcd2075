/*
 * Wraps a sync response; entries default to empty, stats and error to null.
 */
package de.valrenia.montageablage

import org.json.JSONObject

data class ApiSyncResult(
    val success: Boolean,
    val entries: List<PhoneIndex.ServerEntry> = emptyList(),
    val stats: JSONObject? = null,
    val error: String? = null
)
