package de.valrenia.montageablage

import java.time.LocalDate
import org.json.JSONObject

/**
 * Kurztext für die Push-Nachricht „neue Wochenplanung“ aus GET /wochenplanung/mine:
 * `{ "week": {…}, "employee": {"id","name"}, "entries": [{"date","kind","project_name","site"}…] }`
 * (Einträge wie in der Wochentafel, siehe [WochenplanungBoardHelper]; der Server liefert sie als `assignments`).
 * Beispiel: „KW 5: Mo–Mi Glasfaser Nord · Ost, Do Urlaub, Fr Glasfaser Süd“.
 */
object WochenplanungPushSummary {

    private val DAY_SHORT = arrayOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")

    /** Zusammenfassung der eigenen Woche; [fallback], wenn nichts Eigenes geplant ist. */
    fun fromMinePayload(payload: JSONObject?, year: Int, week: Int, fallback: String): String {
        val arr = payload?.optJSONArray("entries") ?: payload?.optJSONArray("assignments")
            ?: payload?.optJSONArray("days") ?: return fallback
        val byDay = sortedMapOf<LocalDate, String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val date = runCatching { LocalDate.parse(o.optString("date", "").take(10)) }.getOrNull() ?: continue
            val label = labelOf(o)
            if (label.isEmpty()) continue
            // Several entries on one day are joined, e.g. "Projekt A + Projekt B".
            byDay[date] = byDay[date]?.let { if (it == label) it else "$it + $label" } ?: label
        }
        if (byDay.isEmpty()) return fallback
        // Consecutive days with the same label are merged into a range like "Mo–Mi".
        val parts = ArrayList<String>()
        var start: LocalDate? = null
        var prev: LocalDate? = null
        var current = ""
        fun flush() {
            val s = start ?: return
            val p = prev ?: return
            val days = if (s == p) day(s) else day(s) + "–" + day(p)
            parts.add("$days $current")
        }
        for ((d, label) in byDay) {
            if (start != null && label == current && prev?.plusDays(1) == d) {
                prev = d
                continue
            }
            flush()
            start = d
            prev = d
            current = label
        }
        flush()
        return "KW $week: " + parts.joinToString(", ")
    }

    private fun labelOf(o: JSONObject): String {
        fun s(k: String) = if (o.isNull(k)) "" else o.optString(k, "").trim().takeUnless { it.equals("null", true) || it == "-" }.orEmpty()
        return when (s("kind").lowercase()) {
            "sick" -> "krank"
            "vacation" -> "Urlaub"
            else -> listOf(s("project_name"), s("site")).filter { it.isNotEmpty() }.joinToString(" · ")
        }
    }

    private fun day(d: LocalDate) = DAY_SHORT[d.dayOfWeek.value - 1]
}
