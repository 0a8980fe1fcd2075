/*
 * Turns JSON arrays of absences, public holidays and company events into immutable records, with
 * German labels for display. Each list parser skips elements that are not objects and entries its
 * single-item parser rejects, and returns an empty list for a null array. Absences and events need
 * a positive id, and all three need a date of at least ten characters. The records compare days as
 * the first ten characters of trimmed ISO strings, because yyyy-MM-dd text sorts in calendar
 * order, and they pass date formatting to NetDateAppointmentMapper.formatIsoDateDe. Every record
 * keeps its source object in raw.
 */
package de.valrenia.montageablage

import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

object NetDateAbsenceMapper {

    data class Absence(
        val id: Int,
        val type: String,
        val isOwn: Boolean,
        val startDate: String,
        val endDate: String,
        val label: String,
        val teamId: Int?,
        val teamName: String,
        val teamColor: String,
        val note: String,
        val raw: JSONObject,
    ) {
        /**
         * Both ends are inclusive, so a day equal to endDate is still covered. An input shorter
         * than ten characters, or an empty start or end, gives false.
         */
        fun covers(isoDay: String): Boolean {
            val day = isoDay.trim().take(10)
            if (day.length < 10) return false
            val s = startDate.trim().take(10)
            val e = endDate.trim().take(10)
            return s.isNotEmpty() && e.isNotEmpty() && s <= day && e >= day
        }

        /** Abwesenheit beginnt nach dem Tag. */
        fun startsAfter(isoDay: String): Boolean {
            // The comparison is strict, so an absence starting on the given day gives false. So
            // does any input shorter than ten characters.
            val day = isoDay.trim().take(10)
            val s = startDate.trim().take(10)
            return s.length >= 10 && day.length >= 10 && s > day
        }

        /**
         * The full range is always built, then replaced by one formatted date when start and end
         * fall on the same day, so a one-day absence shows a single date.
         */
        fun dateRangeLabelDe(): String =
            "${NetDateAppointmentMapper.formatIsoDateDe(startDate)} – ${NetDateAppointmentMapper.formatIsoDateDe(endDate)}"
                .let { range ->
                    val s = startDate.trim().take(10)
                    val e = endDate.trim().take(10)
                    if (s == e) NetDateAppointmentMapper.formatIsoDateDe(startDate) else range
                }

        /**
         * parseAbsence turns a blank type into "user", so this is false unless the source said
         * "team" in some letter case.
         */
        fun isTeamAbsence(): Boolean = type.equals("team", true)
    }

    data class Holiday(
        val date: String, // ISO yyyy-MM-dd
        val name: String,
        val scope: String,
        val raw: JSONObject,
    ) {
        /**
         * Any time part after the first ten characters is ignored on both sides.
         */
        fun isOn(isoDay: String): Boolean = date.trim().take(10) == isoDay.trim().take(10)

        /** Feiertag liegt nach dem Tag. */
        fun isAfter(isoDay: String): Boolean {
            // The check is strict, so the holiday's own day gives false.
            val day = isoDay.trim().take(10)
            val d = date.trim().take(10)
            return d.length >= 10 && day.length >= 10 && d > day
        }

        fun dateLabelDe(): String = NetDateAppointmentMapper.formatIsoDateDe(date)

        /**
         * scope is empty when the field is missing, which gives false.
         */
        fun isFederal(): Boolean = scope.equals("federal", true)
    }

    fun parseAbsences(arr: JSONArray?): List<Absence> {
        if (arr == null) return emptyList()
        val out = ArrayList<Absence>()
        for (i in 0 until arr.length()) {
            parseAbsence(arr.optJSONObject(i) ?: continue)?.let(out::add)
        }
        return out
    }

    fun parseAbsence(o: JSONObject): Absence? {
        val id = o.optInt("id", 0)
        if (id <= 0) return null
        val startDate = o.optString("start_date", "").trim()
        val endDate = o.optString("end_date", "").trim()
        // Entries missing either date are dropped, but the dates are not checked for order.
        if (startDate.length < 10 || endDate.length < 10) return null
        val type = o.optString("type", "user").trim().ifBlank { "user" }
        // If is_own is absent, it is true only for the "user" type, ignoring case.
        val isOwn = o.optBoolean("is_own", type.equals("user", true))
        val teamName = o.optString("team_name", "").trim()
        // A team_id of zero, a negative value or a missing one becomes null.
        val teamId = o.optInt("team_id", 0).takeIf { it > 0 }
        // A blank label falls back to the team name, then to "Team", for team absences, and to
        // "Abwesenheit" for every other type.
        val label = o.optString("label", "").trim().ifBlank {
            if (type.equals("team", true)) teamName.ifBlank { "Team" } else "Abwesenheit"
        }
        // Dates are cut to ten characters. A note whose text is "null" in any letter case becomes
        // empty.
        return Absence(
            id = id,
            type = type,
            isOwn = isOwn,
            startDate = startDate.take(10),
            endDate = endDate.take(10),
            label = label,
            teamId = teamId,
            teamName = teamName,
            teamColor = o.optString("team_color", "").trim(),
            note = o.optString("note", "").trim().takeIf { !it.equals("null", true) } ?: "",
            raw = o,
        )
    }

    fun parseHolidays(arr: JSONArray?): List<Holiday> {
        if (arr == null) return emptyList()
        val out = ArrayList<Holiday>()
        for (i in 0 until arr.length()) {
            parseHoliday(arr.optJSONObject(i) ?: continue)?.let(out::add)
        }
        return out
    }

    fun parseHoliday(o: JSONObject): Holiday? {
        // Only the first ten characters are kept. A shorter value rejects the holiday, while a
        // missing name becomes "Feiertag".
        val date = o.optString("date", "").trim().take(10)
        if (date.length < 10) return null
        val name = o.optString("name", "").trim().ifBlank { "Feiertag" }
        return Holiday(
            date = date,
            name = name,
            scope = o.optString("scope", "").trim(),
            raw = o,
        )
    }

    data class CompanyEvent(
        val id: Int,
        val title: String,
        val eventDate: String,
        val uhrzeitStart: String,
        val uhrzeitEnde: String,
        val notes: String,
        val audienceType: String,
        val createdByName: String,
        val raw: JSONObject,
    ) {
        fun isOn(isoDay: String): Boolean = eventDate.trim().take(10) == isoDay.trim().take(10)

        fun isAfter(isoDay: String): Boolean {
            val d = eventDate.trim().take(10)
            val day = isoDay.trim().take(10)
            return d.length >= 10 && day.length >= 10 && d > day
        }

        /**
         * A future day gives true and a past day gives false. On today's date, an empty or
         * unparseable end time counts as not past. Otherwise the end is inclusive: with end
         * "17:30", 17:30 gives true and 17:31 gives false.
         */
        fun isNotPast(now: LocalDateTime = LocalDateTime.now()): Boolean {
            val d = eventDate.trim().take(10)
            if (d.length < 10) return false
            // LocalDate.toString yields yyyy-MM-dd, the same form as eventDate, so the text
            // comparisons below follow calendar order.
            val today = now.toLocalDate().toString()
            if (d > today) return true
            if (d < today) return false
            val endRaw = uhrzeitEnde.trim()
            if (endRaw.isEmpty()) return true
            // Only a leading H:MM or HH:MM is read, so "09:05:00" works. Values out of range are
            // clamped, so "25:00" means 23:00.
            val m = Regex("^(\\d{1,2}):(\\d{2})").find(endRaw) ?: return true
            val h = m.groupValues[1].toInt().coerceIn(0, 23)
            val min = m.groupValues[2].toInt().coerceIn(0, 59)
            return !now.isAfter(now.toLocalDate().atTime(h, min))
        }

        fun dateLabelDe(): String = NetDateAppointmentMapper.formatIsoDateDe(eventDate)

        fun timeLabel(): String {
            // take(5) drops seconds, so "08:00:00" shows as "08:00". An end time with no start
            // gives an empty label.
            val s = uhrzeitStart.trim().take(5)
            val e = uhrzeitEnde.trim().take(5)
            return when {
                s.isNotEmpty() && e.isNotEmpty() -> "$s – $e"
                s.isNotEmpty() -> s
                else -> ""
            }
        }

        /**
         * Matching ignores case. Unknown values are shown as they are.
         */
        fun audienceLabel(): String = when (audienceType.lowercase()) {
            "all" -> "Alle Teams/Projekte"
            "teams" -> "Ausgewählte Teams"
            "users" -> "Ausgewählte Nutzer"
            else -> audienceType
        }
    }

    fun parseCompanyEvents(arr: JSONArray?): List<CompanyEvent> {
        if (arr == null) return emptyList()
        val out = ArrayList<CompanyEvent>()
        for (i in 0 until arr.length()) {
            parseCompanyEvent(arr.optJSONObject(i) ?: continue)?.let(out::add)
        }
        return out
    }

    fun parseCompanyEvent(o: JSONObject): CompanyEvent? {
        val id = o.optInt("id", 0)
        if (id <= 0) return null
        val eventDate = o.optString("event_date", "").trim().take(10)
        if (eventDate.length < 10) return null
        // A blank title becomes "Firmenereignis", and a blank audience_type later becomes "all".
        // Notes are cleared the same way as absence notes.
        val title = o.optString("title", "").trim().ifBlank { "Firmenereignis" }
        return CompanyEvent(
            id = id,
            title = title,
            eventDate = eventDate,
            uhrzeitStart = o.optString("uhrzeit_start", "").trim(),
            uhrzeitEnde = o.optString("uhrzeit_ende", "").trim(),
            notes = o.optString("notes", "").trim().takeIf { !it.equals("null", true) } ?: "",
            audienceType = o.optString("audience_type", "all").trim().ifBlank { "all" },
            createdByName = o.optString("created_by_name", "").trim(),
            raw = o,
        )
    }
}
