/*
 * Pairs a project id and name with an optional JSON display configuration.
 */
package de.valrenia.montageablage

import org.json.JSONObject

data class ApiProject(val id: Int, val name: String, val displayConfig: JSONObject? = null)
