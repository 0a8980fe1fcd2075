/*
 * Keeps one JSON file in app-private storage holding normalized extra data for the appointments of
 * a single day, and looks entries up for a job folder or a mapped appointment. replaceAll builds
 * each entry through buildEntry and writes a root object of "date" plus "entries". Every lookup
 * first requires isForToday, so a file written for an earlier day yields no matches. Jobs match
 * only by work or folder name, appointments by objekt_id or sanitized work name.
 * formatDisplayLines turns one stored entry into ordered label/value pairs.
 */
package de.valrenia.montageablage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cache der Zusatzdaten / Anschlussgebiet der heutigen NetDate-Termine.
 */
object TodayZusatzdatenStore {

    private const val FILE_NAME = "today_zusatzdaten.json"
    /**
     * Used as the first display label, and also to skip a zusatzdaten key of the same name so the
     * hint is shown only once.
     */
    const val HINWEIS_LABEL = "Hinweis"

    private fun file(ctx: Context) = File(ctx.filesDir, FILE_NAME)

    fun clear(ctx: Context) {
        // A failed delete is swallowed; callers cannot tell whether the old file is gone.
        runCatching { file(ctx).delete() }
    }

    /** Cache mit vollständigen NetDate-Objekten (heute, inkl. zusatzdaten/hinweis). */
    fun replaceAll(
        ctx: Context,
        dateIso: String,
        appointments: List<JSONObject>,
        projectDisplayConfigs: Map<Int, JSONObject> = emptyMap()
    ) {
        // Keeps the first ten characters, the day part of an ISO date-time, so it compares with
        // todayIso as a bare day.
        val day = dateIso.trim().take(10)
        if (appointments.isEmpty()) {
            val todayDay = NetDateAppointmentMapper.todayIso()
            // An empty list for today leaves an existing cache for today untouched; for any other
            // day, or when the stored cache is stale, the file is deleted.
            if (day == todayDay && isForToday(ctx)) return
            clear(ctx)
            return
        }
        // Deleting before building means that if no entry survives buildEntry, no file remains
        // rather than the previous one.
        clear(ctx)
        val entries = JSONArray()
        appointments.forEach { appt ->
            val projectId = appt.optInt("project_id", 0)
            // A missing project_id becomes 0, which then finds a config only if the map has a key
            // 0.
            val displayConfig = projectDisplayConfigs[projectId]
            buildEntry(appt, displayConfig)?.let { entries.put(it) }
        }
        // Reached when every appointment lacks both a work name and a positive objekt_id.
        if (entries.length() == 0) return
        val root = JSONObject()
            .put("date", day)
            .put("entries", entries)
        // A write failure is swallowed, leaving no cache after the clear above.
        runCatching { file(ctx).writeText(root.toString(), Charsets.UTF_8) }
    }

    fun isForToday(ctx: Context): Boolean {
        // A missing or unparsable file gives null, and null never equals a string, so the result
        // is false.
        return loadRoot(ctx)?.optString("date", "") == NetDateAppointmentMapper.todayIso()
    }

    fun findForJob(ctx: Context, job: JobItem): JSONObject? {
        if (!isForToday(ctx)) return null
        val root = loadRoot(ctx) ?: return null
        val entries = root.optJSONArray("entries") ?: return null
        val keys = lookupKeysForJob(ctx, job)
        for (i in 0 until entries.length()) {
            val e = entries.optJSONObject(i) ?: continue
            // The first matching entry in stored order wins.
            if (entryMatches(e, keys)) return e
        }
        return null
    }

    fun findForAppointment(ctx: Context, appt: NetDateAppointmentMapper.Appointment): JSONObject? {
        if (!isForToday(ctx)) return null
        val apptDay = appt.terminDatum.trim().take(10)
        // Besides a cache for today, the appointment itself must be dated today.
        if (apptDay != NetDateAppointmentMapper.todayIso()) return null
        val root = loadRoot(ctx) ?: return null
        val entries = root.optJSONArray("entries") ?: return null
        return findMatchingEntry(entries, appt)
    }

    /** Direkt aus NetDate-/Heute-Rohobjekt (inkl. zusatzdaten-Objekt). */
    fun entryFromRaw(appt: JSONObject, displayConfig: JSONObject? = null): JSONObject? = buildEntry(appt, displayConfig)

    fun findMatchingRaw(
        appointments: List<JSONObject>,
        appt: NetDateAppointmentMapper.Appointment
    ): JSONObject? {
        val targetObjekt = appt.id
        val targetGaste = appt.raw.optInt("objekt_id", 0)
        val targetWork = FolderHelper.sanitizeFolderName(
            NetDateAppointmentMapper.folderWorkNameForCache(appt.raw)
        )
        // An id match takes priority, but only for a positive id.
        if (targetObjekt > 0) {
            appointments.firstOrNull { it.optInt("id", 0) == targetObjekt }?.let { return it }
        }
        // The fallback takes the first appointment matching either a positive objekt_id or the
        // sanitized work name compared case-insensitively.
        appointments.firstOrNull {
            (targetGaste > 0 && it.optInt("objekt_id", 0) == targetGaste) ||
                (targetWork.isNotEmpty() &&
                    FolderHelper.sanitizeFolderName(
                        NetDateAppointmentMapper.folderWorkNameForCache(it)
                    ).equals(targetWork, ignoreCase = true))
        }?.let { return it }
        return null
    }

    /**
     * Stored entries carry no "id", so only objekt_id and work_name are compared; the first entry
     * satisfying either test wins.
     */
    private fun findMatchingEntry(entries: JSONArray, appt: NetDateAppointmentMapper.Appointment): JSONObject? {
        val targetGaste = appt.raw.optInt("objekt_id", 0)
        val targetWork = FolderHelper.sanitizeFolderName(
            NetDateAppointmentMapper.folderWorkNameForCache(appt.raw)
        )
        for (i in 0 until entries.length()) {
            val e = entries.optJSONObject(i) ?: continue
            if (targetGaste > 0 && e.optInt("objekt_id", 0) == targetGaste) return e
            val work = e.optString("work_name", "")
            if (targetWork.isNotEmpty() && work.equals(targetWork, ignoreCase = true)) return e
        }
        return null
    }

    fun formatDisplayLines(entry: JSONObject): List<Pair<String, String>> {
        // The LinkedHashMap keeps insertion order; a zusatzdaten key equal to an earlier label
        // replaces that value but keeps its earlier position.
        val lines = LinkedHashMap<String, String>()
        putDisplayLine(lines, HINWEIS_LABEL, entry.optString("hinweis"))
        putDisplayLine(lines, "Projekt", entry.optString("project_name"))
        val anGebiet = entry.optString("anschlussgebiet", "").trim().let { if (it == "-") "" else it }
        putDisplayLine(lines, "Anschlussgebiet", anGebiet)
        putDisplayLine(lines, "Bezeichnung", entry.optString("bezeichnung"))
        putDisplayLine(lines, "Kundennummer", entry.optString("kundennummer"))
        putDisplayLine(lines, "Anschlussnummer", entry.optString("anschlussnummer"))
        putDisplayLine(lines, "WE/GE", entry.optString("we_ge_display"))
        putDisplayLine(lines, "Monteur", entry.optString("monteur"))
        val zusatz = entry.optJSONObject("zusatzdaten")
        val displayConfig = entry.optJSONObject("display_config")
        // The key order comes from the helper. A "Hinweis" key is skipped case-insensitively
        // because the hint is already the first line.
        ZusatzDisplayHelper.orderedZusatzKeys(zusatz, displayConfig).forEach { key ->
            if (key.equals(HINWEIS_LABEL, ignoreCase = true)) return@forEach
            // optString with a null fallback gives null for an absent key, which putDisplayLine
            // then drops.
            putDisplayLine(lines, key, zusatz?.optString(key, null))
        }
        return lines.map { it.key to it.value }
    }

    private fun putDisplayLine(
        lines: LinkedHashMap<String, String>,
        label: String,
        value: String?
    ) {
        val v = value?.trim().orEmpty()
        // A blank or "-" value adds no line at all, so its label does not appear.
        if (v.isEmpty() || v == "-") return
        lines[label] = v
    }

    private fun buildEntry(appt: JSONObject, displayConfig: JSONObject? = null): JSONObject? {
        val objektId = appt.optInt("objekt_id", 0)
        val work = FolderHelper.sanitizeFolderName(
            NetDateAppointmentMapper.folderWorkNameForCache(appt)
        )
        // An entry with neither key could never be found by any lookup, so none is built.
        if (work.isEmpty() && objektId <= 0) return null
        val zusatz = appt.optJSONObject("zusatzdaten") ?: JSONObject()
        val anGebiet = appt.optString("anschlussgebiet", "").trim().let { if (it == "-") "" else it }
        var weGe = appt.optString("we_ge_display", "").trim()
        // The WE/GE value has three fallbacks: the explicit field, then WeGeDisplayHelper, then
        // the first usable of four literal zusatzdaten keys, where the text "null" and "-" count
        // as empty. Example: we_ge_display "null", helper result "", zusatzdaten {"WE/GE":"3"}
        // gives "3".
        if (weGe.isEmpty() || weGe.equals("null", true) || weGe == "-") {
            weGe = WeGeDisplayHelper.resolve(zusatz, displayConfig)
        }
        if (weGe.isEmpty()) {
            weGe = listOf("GE+WE", "WE+GE", "WE/GE", "WE_GE")
                .firstNotNullOfOrNull { k -> zusatz.optString(k, "").trim().takeIf { it.isNotEmpty() && it != "-" && !it.equals("null", true) } }
                .orEmpty()
        }
        // The text "null" and "-" are stored as an empty hint.
        val hinweis = appt.optString("hinweis", "").trim().let { if (it.equals("null", true) || it == "-") "" else it }
        return JSONObject()
            .put("objekt_id", objektId)
            .put("project_id", appt.optInt("project_id", 0))
            .put("project_name", appt.optString("project_name", ""))
            .put("anschlussgebiet", anGebiet)
            .put("work_name", work)
            .put("bezeichnung", appt.optString("bezeichnung", ""))
            .put("kundennummer", appt.optString("kundennummer", ""))
            .put("anschlussnummer", appt.optString("anschlussnummer", ""))
            .put("we_ge_display", weGe)
            .put("monteur", appt.optString("monteur", ""))
            .put("hinweis", hinweis)
            .put("zusatzdaten", zusatz)
            .apply {
                // An empty config is not stored, so formatDisplayLines later reads null for it.
                if (displayConfig != null && displayConfig.length() > 0) {
                    put("display_config", displayConfig)
                }
            }
    }

    private fun loadRoot(ctx: Context): JSONObject? {
        val f = file(ctx)
        if (!f.isFile) return null
        // Read or parse errors give null, which readers treat like a missing cache.
        return runCatching { JSONObject(f.readText(Charsets.UTF_8)) }.getOrNull()
    }

    private fun lookupKeysForJob(ctx: Context, job: JobItem): LookupKeys {
        val folderName = folderNameFromUri(ctx, job.uri)
        // Candidate names are the job's sanitized work name, the raw folder name and the sanitized
        // folder name, with empty ones dropped and duplicates removed.
        val work = listOf(
            FolderHelper.sanitizeFolderName(job.meta?.workName ?: ""),
            folderName,
            FolderHelper.sanitizeFolderName(folderName)
        ).filter { it.isNotEmpty() }.distinct()
        return LookupKeys(workNames = work)
    }

    private fun folderNameFromUri(ctx: Context, uri: Uri): String =
        runCatching {
            DocumentFile.fromSingleUri(ctx, uri)
                ?.name?.trim().orEmpty()
        }.getOrDefault("")

    private fun entryMatches(entry: JSONObject, keys: LookupKeys): Boolean {
        val work = entry.optString("work_name", "").lowercase(Locale.GERMANY)
        // An entry with an empty work_name never matches a job, even when it has an objekt_id.
        if (work.isNotEmpty() && keys.workNames.any { it.lowercase(Locale.GERMANY) == work }) return true
        return false
    }

    private data class LookupKeys(val workNames: List<String>)
}
