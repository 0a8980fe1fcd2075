package de.valrenia.montageablage

import org.json.JSONArray
import org.json.JSONObject

/**
 * Anzeige-Konfiguration der Zusatzdaten je Projekt (aus GET /projects): Reihenfolge der Felder,
 * ausgeblendete Felder und die WE/GE-Zuordnung (`we_ge_map`, gelesen in [WeGeDisplayHelper]).
 *
 * Projekt-JSON: entweder ein Objekt `display_config` oder die Felder direkt am Projekt:
 * `we_ge_map` {mode, combined_key, we_key, ge_key}, `zusatz_order` [Schlüssel…],
 * `zusatz_hidden` [Schlüssel…].
 */
object ZusatzDisplayHelper {

    private const val KEY_ORDER = "zusatz_order"
    private const val KEY_HIDDEN = "zusatz_hidden"
    private const val KEY_WE_GE = "we_ge_map"

    /** Anzeige-Konfiguration eines Projekts; null, wenn das Projekt keine hat. */
    fun configFromProjectJson(o: JSONObject): JSONObject? {
        val src = o.optJSONObject("display_config") ?: o
        val out = JSONObject()
        src.optJSONObject(KEY_WE_GE)?.let { out.put(KEY_WE_GE, it) }
        stringList(src.optJSONArray(KEY_ORDER)).takeIf { it.isNotEmpty() }
            ?.let { out.put(KEY_ORDER, JSONArray(it)) }
        stringList(src.optJSONArray(KEY_HIDDEN)).takeIf { it.isNotEmpty() }
            ?.let { out.put(KEY_HIDDEN, JSONArray(it)) }
        return if (out.length() > 0) out else null
    }

    /**
     * Schlüssel der Zusatzdaten in Anzeigereihenfolge: zuerst die konfigurierte Reihenfolge,
     * dann die übrigen in der Reihenfolge des Servers; ausgeblendete Schlüssel fehlen.
     * Vergleich ohne Groß-/Kleinschreibung; zurückgegeben wird der Schlüssel wie in [zusatz].
     */
    fun orderedZusatzKeys(zusatz: JSONObject?, displayConfig: JSONObject?): List<String> {
        if (zusatz == null || zusatz.length() == 0) return emptyList()
        val keys = ArrayList<String>()
        val it = zusatz.keys()
        while (it.hasNext()) keys.add(it.next())
        val hidden = stringList(displayConfig?.optJSONArray(KEY_HIDDEN)).map { it.lowercase() }.toSet()
        val order = stringList(displayConfig?.optJSONArray(KEY_ORDER))
        val out = LinkedHashSet<String>()
        for (wanted in order) {
            keys.firstOrNull { it.equals(wanted, ignoreCase = true) }?.let { out.add(it) }
        }
        out.addAll(keys)
        return out.filter { it.lowercase() !in hidden }
    }

    private fun stringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optString(i, "").trim().takeIf { it.isNotEmpty() }
        }
    }
}
