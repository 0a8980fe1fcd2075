/*
 * Turns appointment JSON from NetDate into Appointment values and into FolderHelper.ObjectMeta
 * entries grouped by project for one day. parseAppointment and appointmentFromTeamsLive build
 * Appointment objects, and each keeps its source JSON in raw. buildDayGroupsForDate feeds each
 * object through appointmentToMeta, which derives the folder name, street label, phones and
 * contact name with the private helpers further down. Live entries store their live flag and
 * member list inside raw, and isLiveNowAppointment and liveMembersLabel read them back from there.
 * The object holds no state, so its functions can be called in any order.
 */
package de.valrenia.montageablage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * NetDate Termine → Struktur yymmdd/PREFIX/Project/Objekt
 */
object NetDateAppointmentMapper {

    /**
     * raw holds the JSON the values came from, and the live markers written by
     * appointmentFromTeamsLive are read back from it.
     */
    data class Appointment(
        val id: Int,
        val terminDatum: String,      // YYYY-MM-DD
        val uhrzeitStart: String,
        val uhrzeitEnde: String,
        val projectId: Int,
        val projectName: String,
        val projectColor: String,
        val teamId: Int?,
        val teamName: String,
        val anschlussgebiet: String,
        val address: String,
        val displayTitle: String,     // Straße + Hausnummer (ohne Gebiet)
        val status: String,
        val isDone: Boolean,
        val mapLat: Double?,
        val mapLon: Double?,
        val weGeDisplay: String = "",
        val raw: JSONObject
    ) {
        /**
         * take(5) cuts times such as "08:00:00" to "08:00". A start of "08:00" and an end of
         * "10:30" give "08:00 – 10:30". An end time with no start time gives "", so an end is
         * never shown alone.
         */
        fun timeLabel(): String {
            val s = uhrzeitStart.trim().take(5)
            val e = uhrzeitEnde.trim().take(5)
            return when {
                s.isNotEmpty() && e.isNotEmpty() -> "$s – $e"
                s.isNotEmpty() -> s
                else -> ""
            }
        }

        fun dateLabelDe(): String = formatIsoDateDe(terminDatum)

        /**
         * A single "-" counts as no connection area, the same as blank.
         */
        fun anschlussOrEmpty(): String = anschlussgebiet.trim().takeIf { it.isNotEmpty() && it != "-" } ?: ""

        /**
         * Returns true only for finite coordinates inside the valid latitude and longitude ranges.
         * The point where both values are within 1e-4 of zero counts as unset.
         */
        fun hasMapNavigation(): Boolean {
            val lat = mapLat ?: return false
            val lon = mapLon ?: return false
            if (!lat.isFinite() || !lon.isFinite()) return false
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return false
            return !(kotlin.math.abs(lat) < 1e-4 && kotlin.math.abs(lon) < 1e-4)
        }
    }

    data class DayGroup(
        val day: String,
        val prefix: String,
        val project: String,
        val items: List<FolderHelper.ObjectMeta>
    )

    /**
     * Slices characters 2–3, 5–6 and 8–9 of a YYYY-MM-DD string, so a four-digit year is cut to
     * two digits. The digits are not checked. Input shorter than 10 characters falls back to
     * today's date from FolderHelper.
     */
    fun isoToYymmdd(iso: String): String {
        val d = iso.trim()
        if (d.length < 10) return FolderHelper.todayYymmdd()
        return try {
            "${d.substring(2, 4)}${d.substring(5, 7)}${d.substring(8, 10)}"
        } catch (_: Exception) {
            FolderHelper.todayYymmdd()
        }
    }

    /**
     * SimpleDateFormat uses the device's default time zone, so the date is local to the device.
     */
    fun todayIso(): String = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(Date())

    /**
     * Reads only the first 10 characters, so a full timestamp also works. SimpleDateFormat is
     * lenient by default, so an out-of-range month such as 13 rolls into the next year instead of
     * failing. Input that can't be parsed is returned unchanged.
     */
    fun formatIsoDateDe(iso: String): String {
        if (iso.length < 10) return iso
        return try {
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).parse(iso.substring(0, 10))
            if (parsed != null) SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(parsed)
            else iso
        } catch (_: Exception) {
            iso
        }
    }

    /**
     * Returns null unless there is a positive id, a non-blank termin_datum and a usable object
     * name.
     */
    fun parseAppointment(o: JSONObject): Appointment? {
        val id = o.optInt("id", 0)
        if (id <= 0) return null
        val termin = o.optString("termin_datum", "").trim()
        if (termin.isEmpty()) return null

        val status = o.optString("status", "").trim()
        val objektStatus = o.optString("objekt_status", "").trim()
        // The appointment counts as done if either the appointment status or the object status
        // equals "erledigt", ignoring case.
        val done = status.equals("erledigt", ignoreCase = true) ||
            objektStatus.equals("erledigt", ignoreCase = true)

        // When folderNameFromAppt finds nothing, titel and then bezeichnung are tried. The "-"
        // default of bezeichnung is rejected on the next check.
        val objektName = folderNameFromAppt(o).ifBlank {
            o.optString("titel", "").trim().ifBlank { o.optString("bezeichnung", "-").trim() }
        }
        if (objektName.isEmpty() || objektName == "-") return null

        val address = o.optString("address", "").trim().ifBlank { o.optString("objekt_adresse", "").trim() }
        val gebiet = o.optString("anschlussgebiet", "").trim().takeIf { it != "-" } ?: ""
        val lat = optDoubleOrNull(o, "map_lat")
        val lon = optDoubleOrNull(o, "map_lon")

        val projectId = o.optInt("project_id", 0)
        val teamId = o.optInt("team_id", 0)
        // An empty value, the text "null" (in any case) and "-" all become "".
        val weGeDisplay = o.optString("we_ge_display", "").trim()
            .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) && it != "-" }
            .orEmpty()
        return Appointment(
            id = id,
            terminDatum = termin,
            uhrzeitStart = o.optString("uhrzeit_start", ""),
            uhrzeitEnde = o.optString("uhrzeit_ende", ""),
            projectId = projectId,
            projectName = o.optString("project_name", "Projekt").ifBlank { "Projekt" },
            projectColor = o.optString("project_color", "").trim(),
            teamId = if (teamId > 0) teamId else null,
            teamName = o.optString("team_name", "").trim(),
            anschlussgebiet = gebiet,
            address = if (address == "-") "" else address,
            displayTitle = streetLabelFromAppt(o).ifBlank { objektName },
            status = status,
            isDone = done,
            mapLat = lat,
            mapLon = lon,
            weGeDisplay = weGeDisplay,
            raw = o
        )
    }

    /** Termin aus der Live-Teamliste, auf heute datiert und als live markiert. */
    fun appointmentFromTeamsLive(o: JSONObject, todayIso: String): Appointment? {
        // Live rows carry their id as appointment_id and must name a team; otherwise they are
        // dropped.
        val id = o.optInt("appointment_id", 0)
        if (id <= 0) return null
        val teamName = o.optString("team_name", "").trim()
        if (teamName.isEmpty()) return null
        val label = o.optString("label", "").trim().ifBlank { o.optString("address", "").trim() }
        val displayTitle = label.ifBlank { teamName }
        val address = o.optString("address", "").trim().takeIf { it != "-" } ?: ""
        val gebiet = o.optString("anschlussgebiet", "").trim().takeIf { it != "-" } ?: ""
        val teamId = o.optInt("team_id", 0)
        val projectId = o.optInt("project_id", 0)
        val liveMembers = o.optJSONArray("members")
        // The toString round-trip copies the JSON, so the puts below don't change the caller's
        // object. id and termin_datum are written under the keys parseAppointment reads. live_now
        // and live_members are what isLiveNowAppointment and liveMembersLabel look for.
        val raw = JSONObject(o.toString()).apply {
            put("id", id)
            put("termin_datum", todayIso)
            put("live_now", true)
            if (liveMembers != null) put("live_members", liveMembers)
        }
        return Appointment(
            id = id,
            terminDatum = todayIso.take(10),
            uhrzeitStart = o.optString("uhrzeit_start", ""),
            uhrzeitEnde = o.optString("uhrzeit_ende", ""),
            projectId = projectId,
            projectName = o.optString("project_name", "Projekt").ifBlank { "Projekt" },
            projectColor = o.optString("project_color", "").trim()
                .ifBlank { o.optString("team_color", "").trim() },
            teamId = if (teamId > 0) teamId else null,
            teamName = teamName,
            anschlussgebiet = gebiet,
            address = address,
            displayTitle = displayTitle,
            status = "offen",
            isDone = false,
            mapLat = null,
            mapLon = null,
            weGeDisplay = o.optString("we_ge_display", "").trim()
                .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) && it != "-" }
                .orEmpty(),
            raw = raw
        )
    }

    fun isLiveNowAppointment(appt: Appointment): Boolean =
        appt.raw.optBoolean("live_now", false)

    /**
     * Joins the non-blank member entries with ", ". Returns "" when there is no live_members
     * array.
     */
    fun liveMembersLabel(appt: Appointment): String {
        val arr = appt.raw.optJSONArray("live_members") ?: return ""
        val names = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val n = arr.optString(i, "").trim()
            if (n.isNotEmpty()) names.add(n)
        }
        return names.joinToString(", ")
    }

    /**
     * A missing key or JSON null gives null. optDouble parses numeric strings, and any other value
     * becomes NaN, which is also mapped to null.
     */
    private fun optDoubleOrNull(o: JSONObject, key: String): Double? {
        if (!o.has(key) || o.isNull(key)) return null
        return try {
            val v = o.optDouble(key, Double.NaN)
            if (v.isNaN()) null else v
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Gives the same name as the workName built by appointmentToMeta, cleaned by
     * FolderHelper.sanitizeFolderName.
     */
    fun folderWorkNameForCache(appt: JSONObject): String =
        FolderHelper.sanitizeFolderName(folderNameFromAppt(appt))

    /**
     * A null array gives an empty list. Entries that are not objects, or that parseAppointment
     * rejects, are skipped, and the rest keep the array's order.
     */
    fun parseAppointments(arr: JSONArray?): List<Appointment> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Appointment>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            parseAppointment(o)?.let { out.add(it) }
        }
        return out
    }

    /**
     * Builds one group per project name, and every group gets the same yymmdd day and prefix. A
     * blank prefix becomes "FTTH". Items keep their input order, and projects are sorted by their
     * lowercased name, so "beta" and "Alpha" come out as Alpha, then beta.
     */
    fun buildDayGroupsForDate(
        appointments: List<JSONObject>,
        dateIso: String,
        prefix: String
    ): List<DayGroup> {
        val day = isoToYymmdd(dateIso)
        val px = prefix.trim().ifEmpty { "FTTH" }
        val byProject = linkedMapOf<String, MutableList<FolderHelper.ObjectMeta>>()
        for (o in appointments) {
            // A blank project name becomes "Projekt", so such entries merge with any project
            // literally named "Projekt".
            val project = o.optString("project_name", "Projekt").trim().ifEmpty { "Projekt" }
            val meta = appointmentToMeta(o, project) ?: continue
            byProject.getOrPut(project) { mutableListOf() }.add(meta)
        }
        return byProject.entries
            .sortedBy { it.key.lowercase(Locale.GERMANY) }
            .map { (project, items) -> DayGroup(day, px, project, items) }
            .filter { it.items.isNotEmpty() }
    }

    /**
     * Returns null when no folder name can be derived. objekt_created_at is cut to its first 10
     * characters (the date of a timestamp); shorter values are kept as they are.
     */
    fun appointmentToMeta(appt: JSONObject, project: String): FolderHelper.ObjectMeta? {
        val objName = folderNameFromAppt(appt)
        if (objName.isEmpty()) return null
        val gebiet = appt.optString("anschlussgebiet", "").trim().takeIf { it != "-" } ?: ""
        val createdRaw = appt.optString("objekt_created_at", "").trim()
        val objectCreatedDate = if (createdRaw.length >= 10) createdRaw.substring(0, 10) else createdRaw
        return FolderHelper.ObjectMeta(
            workName = objName,
            project = project,
            anschluss = gebiet,
            streetLabel = streetLabelFromAppt(appt).ifBlank { objName },
            objectCreated = objectCreatedDate,
            phones = phonesFromAppt(appt),
            contactName = contactNameFromAppt(appt)
        )
    }

    /** Ordnername: Gebiet-Strasse Hausnummer */
    private fun folderNameFromAppt(appt: JSONObject): String {
        // The name is chosen in order: structured street and house number with an optional area
        // prefix, then the first comma part of the address, then titel, then notizen. Both text
        // fallbacks are cut to 80 characters. With strasse "A", hausnummer "5" and gebiet "G1",
        // the result is "G1-A 5".
        val objektId = appt.optInt("objekt_id", 0)
        val strasse = appt.optString("strasse", "").trim()
        val hnr = appt.optString("hausnummer", "").trim()
        // A positive objekt_id with no street data builds an empty label and falls through to the
        // address.
        if (objektId > 0 || strasse.isNotEmpty() || hnr.isNotEmpty()) {
            val gebiet = appt.optString("anschlussgebiet", "").trim().takeIf { it != "-" } ?: ""
            val street = buildStreetLabel(strasse, hnr, appt.optJSONObject("zusatzdaten"))
            if (street.isNotEmpty()) {
                return if (gebiet.isNotEmpty()) "$gebiet-$street" else street
            }
        }

        val address = appt.optString("address", "").trim()
            .ifBlank { appt.optString("objekt_adresse", "").trim() }
            .takeIf { it.isNotEmpty() && it != "-" }
        if (address != null) {
            // Only the text before the first comma is used: "A 5, 12345 Ort" gives "A 5".
            val street = address.split(',').firstOrNull()?.trim().orEmpty()
            val gebiet = appt.optString("anschlussgebiet", "").trim().takeIf { it != "-" } ?: ""
            if (gebiet.isNotEmpty() && street.isNotEmpty()) return "$gebiet-$street"
            if (street.isNotEmpty()) return street
        }

        val titel = appt.optString("titel", "").trim()
        if (titel.isNotBlank()) return titel.take(80)

        return appt.optString("notizen", "").trim().take(80)
    }

    /**
     * Like the folder name but without the area. Structured fields win, then the first comma part
     * of the address. Otherwise the area is cut off the derived folder name.
     */
    private fun streetLabelFromAppt(appt: JSONObject): String {
        val strasse = appt.optString("strasse", "").trim()
        val hnr = appt.optString("hausnummer", "").trim()
        if (strasse.isNotEmpty() || hnr.isNotEmpty()) {
            return buildStreetLabel(strasse, hnr, appt.optJSONObject("zusatzdaten"))
        }
        val address = appt.optString("address", "").trim()
            .ifBlank { appt.optString("objekt_adresse", "").trim() }
            .takeIf { it.isNotEmpty() && it != "-" }
        if (address != null) {
            return address.split(',').firstOrNull()?.trim().orEmpty()
        }
        val folder = folderNameFromAppt(appt)
        if (folder.isEmpty()) return folder
        val gebiet = appt.optString("anschlussgebiet", "").trim().takeIf { it != "-" } ?: ""
        if (gebiet.isNotEmpty() && folder.startsWith("$gebiet-", ignoreCase = true)) {
            return folder.substring(gebiet.length + 1).trim().ifEmpty { folder }
        }
        // Kurzes Präfix mit Ziffern vor dem ersten '-' gilt als Gebiet und wird abgeschnitten
        val dash = folder.indexOf('-')
        // "N12-A 5" becomes "A 5" because "N12" is at most 12 characters and contains a digit.
        // "Kabel-Test" stays whole because its prefix has no digit.
        if (dash > 0) {
            val prefix = folder.substring(0, dash).trim()
            val rest = folder.substring(dash + 1).trim()
            if (rest.isNotEmpty() && prefix.length <= 12 && prefix.any { it.isDigit() }) {
                return rest
            }
        }
        return folder
    }

    /**
     * When the house number is missing, hausnummer and then hnr from zusatzdaten are used. Empty
     * parts are dropped, so only a street or only a number is returned alone.
     */
    private fun buildStreetLabel(strasse: String, hausnummer: String, zd: JSONObject?): String {
        var hnr = hausnummer
        if (hnr.isEmpty() && zd != null) {
            hnr = zd.optString("hausnummer", "").trim()
                .ifEmpty { zd.optString("hnr", "").trim() }
        }
        return listOf(strasse, hnr).filter { it.isNotEmpty() }.joinToString(" ").trim()
    }

    /**
     * Values are split on comma, semicolon and newline. A piece is kept only if it has at least 6
     * digits, so "030 12" (5 digits) is dropped. The linked set removes exact duplicates and keeps
     * the order in which numbers are first seen. Top-level keys come first, then the zusatzdaten
     * keys that ContactFieldHelper.isPhoneKey accepts.
     */
    private fun phonesFromAppt(appt: JSONObject): List<String> {
        val out = linkedSetOf<String>()
        fun add(field: String?) {
            field?.split(',', ';', '\n')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { p ->
                if (p.replace(Regex("\\D"), "").length >= 6) out.add(p)
            }
        }
        listOf("rufnummer", "telefon", "telefonnummer", "tel", "handy", "mobil", "fax", "phone")
            .forEach { add(appt.optString(it, null)) }
        appt.optJSONObject("zusatzdaten")?.let { zd ->
            val keys = zd.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                if (ContactFieldHelper.isPhoneKey(k)) add(zd.optString(k, null))
            }
        }
        return out.toList()
    }

    /**
     * Looks first for a first-name and last-name pair in zusatzdaten (a later matching key
     * overwrites an earlier one), then for any name-like key there, then for fixed top-level keys.
     * Each candidate must pass looksLikePersonName. A lone first name is not returned by the pair
     * step, but the second pass can still return it, because isNameKey accepts "vorname".
     */
    private fun contactNameFromAppt(appt: JSONObject): String {
        appt.optJSONObject("zusatzdaten")?.let { zd ->
            var vor = ""
            var nach = ""
            val keys = zd.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val low = k.lowercase(Locale.GERMANY)
                val v = zd.optString(k, "").trim()
                if (v.isEmpty()) continue
                when {
                    low.contains("vorname") || low == "vname" -> vor = v
                    low.contains("nachname") || low.contains("familienname") -> nach = v
                }
            }
            if (vor.isNotEmpty() && nach.isNotEmpty()) return "$vor $nach".trim()
            val keys2 = zd.keys()
            while (keys2.hasNext()) {
                val k = keys2.next()
                if (!isNameKey(k)) continue
                val v = zd.optString(k, "").trim()
                if (looksLikePersonName(v)) return v
            }
        }
        listOf("name", "ansprechpartner", "kontaktperson", "kundenname", "kunde", "person")
            .forEach { key ->
                val v = appt.optString(key, "").trim()
                if (looksLikePersonName(v)) return v
            }
        return ""
    }

    /**
     * Phone and mail keys are rejected before the name checks. "name", "kunde" and "person" must
     * match exactly, while the longer words only need to appear somewhere in the key.
     */
    private fun isNameKey(name: String): Boolean {
        val n = name.lowercase(Locale.GERMANY).trim()
        if (n.isEmpty() || ContactFieldHelper.isPhoneKey(n)) return false
        if (n.contains("email") || n.contains("mail")) return false
        if (n in listOf("name", "kunde", "person")) return true
        return listOf(
            "ansprechpartner", "kontaktperson", "kundenname", "eigentümer", "eigentuemer",
            "nachname", "vorname", "mieter", "bewohner"
        ).any { n.contains(it) }
    }

    /**
     * Rejects values under 2 characters, values made only of a digit followed by digits and phone
     * punctuation (such as "0171 1234"), anything containing '@', and values starting with five
     * digits and a space (such as "12345 Ort").
     */
    private fun looksLikePersonName(value: String): Boolean {
        val s = value.trim()
        if (s.length < 2) return false
        if (s.matches(Regex("""^\d[\d\s\-/.()+]+$"""))) return false
        if (s.contains('@')) return false
        // Postleitzahl am Anfang deutet auf eine Adresse hin
        if (Regex("""^\d{5}\s""").containsMatchIn(s)) return false
        return true
    }
}
