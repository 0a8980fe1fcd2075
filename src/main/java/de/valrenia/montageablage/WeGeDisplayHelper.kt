/*
 * Picks one display string for an appointment's WE/GE value. It tries sources in a fixed order and
 * returns the first non-empty cleaned result: we_ge_display in the extra entry, the appointment's
 * own field, the raw JSON, a mapping configured for zusatzdaten, then fixed key names. clean
 * treats blank input, the text null and a lone dash as missing, so none of those ends the search.
 * An empty result means nothing matched.
 */
package de.valrenia.montageablage

import org.json.JSONObject

object WeGeDisplayHelper {

    fun fromAppointment(appt: NetDateAppointmentMapper.Appointment, zusatzEntry: JSONObject? = null): String {
        clean(zusatzEntry?.optString("we_ge_display", ""))?.let { return it }
        clean(appt.weGeDisplay)?.let { return it }
        clean(jsonString(appt.raw, "we_ge_display"))?.let { return it }

        // zusatzdaten from the extra entry wins over the copy in raw. display_config comes only
        // from the extra entry, so without that entry resolve returns "".
        val zd = zusatzEntry?.optJSONObject("zusatzdaten")
            ?: appt.raw.optJSONObject("zusatzdaten")
        val displayConfig = zusatzEntry?.optJSONObject("display_config")

        clean(resolve(zd, displayConfig))?.let { return it }

        if (zd != null) {
            // Fallback nur für typische WE/GE-Format-Felder
            for (key in listOf("GE+WE", "WE+GE", "WE/GE", "WE_GE", "WE", "GE")) {
                clean(zusatzValue(zd, key))?.let { return it }
            }
        }
        return ""
    }

    /**
     * In combined mode one key supplies the whole value. Any other mode, including a missing one,
     * prefixes we_key and ge_key values and joins them, e.g. 12 and 3 give "WE 12 · GE 3", and
     * just "WE 12" when the GE value is empty.
     */
    fun resolve(zusatzdaten: JSONObject?, displayConfig: JSONObject?): String {
        val zd = zusatzdaten ?: return ""
        if (zd.length() == 0) return ""

        val map = displayConfig?.optJSONObject("we_ge_map") ?: return ""
        val mode = map.optString("mode", "separate").trim().lowercase()
        if (mode == "combined") {
            val key = map.optString("combined_key", "").trim()
            if (key.isEmpty()) return ""
            return zusatzValue(zd, key)
        }

        val parts = mutableListOf<String>()
        val weKey = map.optString("we_key", "").trim()
        val geKey = map.optString("ge_key", "").trim()
        if (weKey.isNotEmpty()) {
            zusatzValue(zd, weKey).takeIf { it.isNotEmpty() }?.let { parts.add("WE $it") }
        }
        if (geKey.isNotEmpty()) {
            zusatzValue(zd, geKey).takeIf { it.isNotEmpty() }?.let { parts.add("GE $it") }
        }
        return parts.joinToString(" · ")
    }

    private fun zusatzValue(zd: JSONObject, key: String): String {
        // An absent key or an explicit JSON null gives "" before optString is reached.
        if (!zd.has(key) || zd.isNull(key)) return ""
        return clean(zd.optString(key, "")) ?: ""
    }

    private fun jsonString(o: JSONObject, key: String): String {
        // Returns the text uncleaned; fromAppointment cleans it afterwards.
        if (!o.has(key) || o.isNull(key)) return ""
        return o.optString(key, "")
    }

    private fun clean(raw: String?): String? {
        val t = raw?.trim().orEmpty()
        if (t.isEmpty() || t.equals("null", ignoreCase = true) || t == "-") return null
        return t
    }
}
