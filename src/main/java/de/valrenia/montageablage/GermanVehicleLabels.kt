package de.valrenia.montageablage

import java.util.Locale

/** Deutsche Anzeigetexte für Fahrzeug-Codes des Servers. */
object GermanVehicleLabels {

    /**
     * Bereifung („summer“, „winter“, „all_season“ …) als deutscher Text; null, wenn nichts
     * angegeben ist. Unbekannte Werte werden unverändert angezeigt.
     */
    fun tireSet(code: String?): String? {
        val raw = code?.trim().orEmpty()
        if (raw.isEmpty() || raw == "-" || raw.equals("null", ignoreCase = true)) return null
        val k = raw.lowercase(Locale.ROOT).replace('-', '_').replace(' ', '_')
        return when (k) {
            "summer", "sommer", "sommerreifen" -> "Sommerreifen"
            "winter", "winterreifen" -> "Winterreifen"
            "all_season", "allseason", "all_weather", "allwetter", "ganzjahr", "ganzjahres",
            "ganzjahresreifen" -> "Ganzjahresreifen"
            else -> raw
        }
    }
}
