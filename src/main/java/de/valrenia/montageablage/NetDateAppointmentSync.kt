/*
 * Pulls appointments from the NetDate API, keeps them in FolderPrefs caches, and can turn a day's
 * appointments into day, project and object folders through DayGroupApplier. The full sync fetches
 * today first, stores a dated today snapshot and TodayZusatzdatenStore entries, and writes folders
 * if allowed. It then fetches the upcoming list, merges it by id with today's data, and saves it
 * with zusatzdaten emptied. Absences, holidays and company events are refreshed after that, and
 * the result is reported to the server. The cache readers return empty lists when stored JSON is
 * missing or cannot be parsed.
 */
package de.valrenia.montageablage

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object NetDateAppointmentSync {

    /**
     * Result of a sync run. success=true can still carry an error, which happens when today's sync
     * worked but the upcoming fetch failed. The literal "not_configured" marks a missing token or
     * base URL.
     */
    data class SyncOutcome(
        val success: Boolean,
        val dayGroupsApplied: Int = 0,
        val appointmentsCached: Int = 0,
        val message: String? = null,
        val error: String? = null
    )

    /**
     * Both the token and the base URL, after normalizeBaseUrl, must be non-blank. A URL that
     * normalizes to blank counts as not configured.
     */
    fun isConfigured(ctx: Context): Boolean {
        return FolderPrefs.getApiToken(ctx).isNotBlank() &&
            NetDateApiClient.normalizeBaseUrl(FolderPrefs.getApiBaseUrl(ctx)).isNotBlank()
    }

    fun hasFolderForAblage(ctx: Context): Boolean {
        return FolderPrefs.hasFolderBase(ctx)
    }

    /** Synchronisiert heute und die kommenden Termine; Ablage nur wenn gewünscht, Ordner gesetzt und Büro-Modus aus. */
    fun syncTodayAndUpcoming(
        ctx: Context,
        writeAblageFolders: Boolean = true
    ): SyncOutcome {
        // Checked outside the try, so this case gives the fixed "not_configured" error instead of
        // an exception message.
        if (!isConfigured(ctx)) return SyncOutcome(false, error = "not_configured")
        return try {
            syncTodayAndUpcomingInternal(ctx, writeAblageFolders)
        } catch (e: Exception) {
            // Any exception from the internal run becomes a failed outcome. A German fallback text
            // is used when the exception has no message.
            SyncOutcome(false, error = e.message ?: "Sync fehlgeschlagen")
        }
    }

    private fun syncTodayAndUpcomingInternal(
        ctx: Context,
        writeAblageFolders: Boolean
    ): SyncOutcome {
        // In Wochenplanung-only mode the whole run is delegated, so writeAblageFolders is ignored
        // and no folders are touched.
        if (FolderPrefs.isWochenplanungOnly(ctx)) {
            return refreshUpcomingOnly(ctx)
        }
        val base = NetDateApiClient.normalizeBaseUrl(FolderPrefs.getApiBaseUrl(ctx))
        val token = FolderPrefs.getApiToken(ctx)
        val prefix = FolderPrefs.getDayPrefix(ctx)
        val today = NetDateAppointmentMapper.todayIso()
        val officeMode = FolderPrefs.isOfficeMode(ctx)
        // Folders are written only if the caller asks for it, a folder base is set and office mode
        // is off. If any of these is false, the run only updates caches.
        val applyAblage = writeAblageFolders && hasFolderForAblage(ctx) && !officeMode
        val todayResult = NetDateApiClient.fetchAppointmentsForDay(
            base, token, today, DeviceInstall.userAgent(ctx),
            myTeamsOnly = FolderPrefs.isAppointmentsMyTeamsOnly(ctx)
        )
        // A failed today fetch aborts before any snapshot, cache or folder is changed.
        if (!todayResult.success) {
            return SyncOutcome(false, error = todayResult.error)
        }
        // Display configs are optional. On failure an empty map is used, so Zusatzdaten are still
        // stored, just without project config.
        val projectConfigs = try {
            NetDateApiClient.fetchProjectDisplayConfigs(base, token, DeviceInstall.userAgent(ctx))
        } catch (_: Exception) {
            emptyMap()
        }
        // The snapshot is saved before any merge because todaySnapshotRaw and
        // persistAppointmentsCache read it back for today's date.
        saveTodaySnapshot(ctx, today, todayResult.appointments)
        TodayZusatzdatenStore.replaceAll(ctx, today, todayResult.appointments, projectConfigs)
        var dayGroupsApplied = 0
        var groups: List<NetDateAppointmentMapper.DayGroup>? = null
        var applyResult: DayGroupApplier.Result? = null
        if (applyAblage) {
            groups = NetDateAppointmentMapper.buildDayGroupsForDate(
                todayResult.appointments, today, prefix
            )
            // DayGroupApplier.apply runs only when there are groups. Its subCount becomes the
            // reported number of applied day groups.
            if (groups.isNotEmpty()) {
                applyResult = DayGroupApplier.apply(ctx, groups)
                dayGroupsApplied = applyResult?.subCount ?: 0
            }
            // Pruning runs only when the server returned appointments for today, so an empty
            // response leaves existing day folders in place.
            if (todayResult.appointments.isNotEmpty()) {
                val dayKey = NetDateAppointmentMapper.isoToYymmdd(today)
                DayGroupApplier.pruneStemToExpected(ctx, dayKey, groups)
            }
            // Both phone indexes are rebuilt after folder changes, the local one first.
            PhoneIndex.rebuildLocal(ctx)
            PhoneIndex.rebuild(ctx)
        }

        // Asks for at most 200 upcoming appointments.
        val upcoming = NetDateApiClient.fetchUpcomingAppointments(
            base,
            token,
            limit = 200,
            myTeamsOnly = FolderPrefs.isAppointmentsMyTeamsOnly(ctx),
            userAgent = DeviceInstall.userAgent(ctx)
        )
        if (upcoming.success) {
            // Later lists win for the same id: the snapshot beats today's result, which beats
            // upcoming. Each entry keeps the position where its id first appeared.
            val merged = mergeAppointmentsById(
                upcoming.appointments,
                todayResult.appointments,
                todaySnapshotRaw(ctx, today)
            )
            persistAppointmentsCache(ctx, today, merged)
            // The sync timestamp is set only in the two branches that rewrote the appointment
            // cache.
            FolderPrefs.setLastAppointmentSyncAt(ctx, System.currentTimeMillis())
        } else if (todayResult.appointments.isNotEmpty()) {
            val merged = mergeAppointmentsById(
                loadMainCacheRaw(ctx),
                todayResult.appointments,
                todaySnapshotRaw(ctx, today)
            )
            persistAppointmentsCache(ctx, today, merged)
            FolderPrefs.setLastAppointmentSyncAt(ctx, System.currentTimeMillis())
        }
        // These run no matter how the upcoming fetch went. Each one keeps its old cache if its own
        // request fails.
        syncAbsences(ctx, base, token)
        syncHolidays(ctx, base, token)
        syncCompanyEvents(ctx, base, token)
        // The applier's status text is shown when it created subfolders or skipped archived
        // objects. Otherwise no message is set.
        val message = when {
            applyAblage && applyResult != null && (applyResult.subCount > 0 || applyResult.skippedArchived > 0) ->
                DayGroupApplier.statusMessage(ctx, applyResult)
            applyAblage && dayGroupsApplied > 0 ->
                ctx.getString(R.string.appt_sync_today_ok, dayGroupsApplied)
            else -> null
        }
        reportSyncToServer(ctx, dayGroupsApplied, upcoming.appointments.size)
        // A failed upcoming fetch still returns success=true, and its error is passed back as a
        // partial error.
        val partialErr = if (!upcoming.success) upcoming.error else null
        return SyncOutcome(
            true,
            dayGroupsApplied = dayGroupsApplied,
            appointmentsCached = upcoming.appointments.size,
            message = message,
            error = partialErr
        )
    }

    /**
     * Re-syncs the folders of one appointment's day. It returns a user-facing message, or the API
     * error text if the day fetch fails.
     */
    fun syncDayForAppointment(ctx: Context, appt: NetDateAppointmentMapper.Appointment): String? {
        if (!isConfigured(ctx)) return ctx.getString(R.string.appt_need_login)
        // Folder work needs office mode off and a folder base. Otherwise the office message is
        // returned without any request.
        if (FolderPrefs.isOfficeMode(ctx) || !hasFolderForAblage(ctx)) {
            return ctx.getString(R.string.appt_office_no_ablage)
        }
        val base = NetDateApiClient.normalizeBaseUrl(FolderPrefs.getApiBaseUrl(ctx))
        val token = FolderPrefs.getApiToken(ctx)
        val day = NetDateApiClient.fetchAppointmentsForDay(
            base,
            token,
            appt.terminDatum,
            DeviceInstall.userAgent(ctx),
            myTeamsOnly = FolderPrefs.isAppointmentsMyTeamsOnly(ctx)
        )
        if (!day.success) return day.error
        val groups = NetDateAppointmentMapper.buildDayGroupsForDate(
            day.appointments,
            appt.terminDatum,
            FolderPrefs.getDayPrefix(ctx)
        )
        val result: DayGroupApplier.Result? = if (groups.isNotEmpty()) {
            DayGroupApplier.apply(ctx, groups)
        } else {
            null
        }
        val dayKey = NetDateAppointmentMapper.isoToYymmdd(appt.terminDatum)
        // Unlike the full sync, pruning runs here even when the day has no appointments or groups.
        // A day that is now empty is cut back to the expected groups, which may be none.
        DayGroupApplier.pruneStemToExpected(ctx, dayKey, groups)
        PhoneIndex.rebuildLocal(ctx)
        PhoneIndex.rebuild(ctx)
        // Without groups there is no applier result, so the pruned message is returned.
        return when {
            result != null -> DayGroupApplier.statusMessage(ctx, result)
            else -> ctx.getString(R.string.appt_sync_day_pruned)
        }
    }

    /**
     * Legt für einen einzelnen Termin Tages-, Projekt- und Objektordner an (Doku-Ordner). Ist das
     * Objekt schon archiviert, wird der Archivordner geliefert statt einen neuen anzulegen.
     * Liefert die Objektordner; leer, wenn nichts angelegt werden konnte.
     */
    fun createDokuFolderStructure(
        ctx: Context,
        appt: NetDateAppointmentMapper.Appointment,
        dateIso: String,
    ): List<FolderHelper.CreatedObject> {
        // Without a base URI nothing can be created, and the empty list signals that.
        val base = FolderPrefs.getBaseUri(ctx) ?: return emptyList()
        val archiveName = FolderPrefs.getArchiveFolderName(ctx)
        // Groups are built from this one appointment's raw JSON, so at most its own day and
        // project appear.
        val groups = NetDateAppointmentMapper.buildDayGroupsForDate(
            listOf(appt.raw), dateIso, FolderPrefs.getDayPrefix(ctx)
        )
        val out = mutableListOf<FolderHelper.CreatedObject>()
        for (group in groups) {
            // The filter has a side effect. Archived objects go straight into out with
            // newlyCreated=false and their archive URI, using workName when the archive entry has
            // no name. Only non-archived items remain in fresh.
            val fresh = group.items.filter { meta ->
                val archived = FolderHelper.findArchivedObject(ctx, base, meta, group.day, archiveName)
                if (archived != null) out.add(FolderHelper.CreatedObject(archived.name ?: meta.workName, archived.uri, false))
                archived == null
            }
            // When every object is already archived, no day or project folder is created for this
            // group.
            if (fresh.isEmpty()) continue
            val dayName = FolderHelper.buildDayProjectFolderName(group.day, group.prefix, group.project)
            // A null result from ensureDayProjectTree adds nothing. On success the day folder name
            // is remembered as the last folder.
            FolderHelper.ensureDayProjectTree(ctx, base, dayName, fresh, group.project)?.let { res ->
                out.addAll(res.objects)
                FolderPrefs.setLastFolderName(ctx, res.dayFolderName)
            }
        }
        // Every object, including archived ones, is recorded in the created and recent lists,
        // marked as created or already existing.
        out.forEach { obj ->
            val st = ctx.getString(if (obj.newlyCreated) R.string.status_created else R.string.status_exists)
            FolderPrefs.addCreated(ctx, obj.name, obj.uri, st)
            FolderPrefs.addRecent(ctx, obj.name, obj.uri)
        }
        // The directory cache and local phone index are refreshed only when at least one folder
        // was returned.
        if (out.isNotEmpty()) {
            FolderHelper.invalidateDirCache()
            PhoneIndex.rebuildLocal(ctx)
        }
        return out
    }

    /**
     * Nimmt den Termin, zu dem lokal ein Ordner angelegt wurde, in den Termin-Cache auf, damit die
     * Ordner dieses Tages ihrem Termin zugeordnet werden (Uhrzeit, Zusatzdaten-Abgleich).
     */
    fun markAppointmentFiledLocally(ctx: Context, appt: NetDateAppointmentMapper.Appointment, dateIso: String) {
        // Appointments without a positive id are ignored because mergeAppointmentsById would drop
        // them anyway.
        if (appt.id <= 0) return
        // Works on a copy made through toString, so appt.raw itself is not changed by the puts
        // below.
        val raw = JSONObject(appt.raw.toString())
        if (raw.optInt("id", 0) <= 0) raw.put("id", appt.id)
        // Fills in the filing date when the raw entry has none, so the cached entry can be matched
        // to that day.
        if (raw.optString("termin_datum", "").isBlank()) raw.put("termin_datum", dateIso)
        val today = NetDateAppointmentMapper.todayIso()
        // persistAppointmentsCache lays today's snapshot over this result. If the same id is in
        // today's snapshot, the snapshot version is what gets stored.
        persistAppointmentsCache(ctx, today, mergeAppointmentsById(loadMainCacheRaw(ctx), listOf(raw)))
    }

    /**
     * Re-applies today's folders from local data only, with no request and no pruning. It returns
     * true when DayGroupApplier.apply gave a non-null result.
     */
    fun applyCachedTodayFolders(ctx: Context): Boolean {
        if (FolderPrefs.isOfficeMode(ctx) || !hasFolderForAblage(ctx)) return false
        val today = NetDateAppointmentMapper.todayIso()
        var cached = todaySnapshotRaw(ctx, today)
        // With no valid today snapshot, the main cache is used instead, filtered to entries dated
        // today.
        if (cached.isEmpty()) {
            val raw = FolderPrefs.getAppointmentsCache(ctx) ?: return false
            cached = try {
                val arr = JSONArray(raw)
                buildList {
                    for (i in 0 until arr.length()) {
                        val item = arr.optJSONObject(i) ?: continue
                        // Only the first 10 characters count, so a value in the form
                        // yyyy-MM-ddTHH:mm matches on its date part.
                        if (item.optString("termin_datum", "").trim().take(10) == today) {
                            add(item)
                        }
                    }
                }
            } catch (_: Exception) {
                emptyList()
            }
        }
        if (cached.isEmpty()) return false
        return try {
            val groups = NetDateAppointmentMapper.buildDayGroupsForDate(
                cached,
                today,
                FolderPrefs.getDayPrefix(ctx)
            )
            // This return leaves the function, not just the try block.
            if (groups.isEmpty()) return false
            DayGroupApplier.apply(ctx, groups) != null
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The main cache is merged with today's snapshot, and snapshot entries replace cached ones
     * with the same id. If anything fails while parsing, an empty list is returned.
     */
    fun loadCachedAppointments(ctx: Context): List<NetDateAppointmentMapper.Appointment> {
        val today = NetDateAppointmentMapper.todayIso()
        val rawList = mergeAppointmentsById(
            loadMainCacheRaw(ctx),
            todaySnapshotRaw(ctx, today)
        )
        if (rawList.isEmpty()) return emptyList()
        return try {
            NetDateAppointmentMapper.parseAppointments(JSONArray(rawList))
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun loadCachedAbsences(ctx: Context): List<NetDateAbsenceMapper.Absence> {
        val raw = FolderPrefs.getAbsencesCache(ctx) ?: return emptyList()
        return try {
            NetDateAbsenceMapper.parseAbsences(JSONArray(raw))
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Lädt Terminliste, Abwesenheiten, Feiertage und Firmentermine nach, ohne Ordner-Sync. */
    fun refreshUpcomingOnly(ctx: Context): SyncOutcome {
        // Unlike the full sync, a failed today fetch does not stop this method. It only skips the
        // snapshot and Zusatzdaten update.
        if (!isConfigured(ctx)) return SyncOutcome(false, error = "not_configured")
        val base = NetDateApiClient.normalizeBaseUrl(FolderPrefs.getApiBaseUrl(ctx))
        val token = FolderPrefs.getApiToken(ctx)
        // In Wochenplanung-only mode no appointments are fetched at all. Only absences, holidays
        // and company events are refreshed.
        val companyOnly = FolderPrefs.isWochenplanungOnly(ctx)
        val today = NetDateAppointmentMapper.todayIso()
        val todayResult = if (!companyOnly) {
            NetDateApiClient.fetchAppointmentsForDay(
                base, token, today, DeviceInstall.userAgent(ctx),
                myTeamsOnly = FolderPrefs.isAppointmentsMyTeamsOnly(ctx)
            )
        } else {
            null
        }
        if (todayResult != null && todayResult.success) {
            saveTodaySnapshot(ctx, today, todayResult.appointments)
            val projectConfigs = try {
                NetDateApiClient.fetchProjectDisplayConfigs(base, token, DeviceInstall.userAgent(ctx))
            } catch (_: Exception) {
                emptyMap()
            }
            TodayZusatzdatenStore.replaceAll(ctx, today, todayResult.appointments, projectConfigs)
        }
        val upcoming = if (!companyOnly) {
            NetDateApiClient.fetchUpcomingAppointments(
                base,
                token,
                limit = 200,
                myTeamsOnly = FolderPrefs.isAppointmentsMyTeamsOnly(ctx),
                userAgent = DeviceInstall.userAgent(ctx)
            )
        } else {
            null
        }
        // When the upcoming fetch fails, the other caches are still refreshed before the failure
        // is returned, and the appointment cache stays as it was.
        if (upcoming != null && !upcoming.success) {
            syncAbsences(ctx, base, token)
            syncCompanyEvents(ctx, base, token)
            syncHolidays(ctx, base, token)
            return SyncOutcome(false, error = upcoming.error)
        }
        if (upcoming != null) {
            // Uses freshly fetched today appointments if available, otherwise the stored snapshot.
            // These win over upcoming entries with the same id.
            val baseMerged = todayResult?.takeIf { it.success }?.appointments ?: todaySnapshotRaw(ctx, today)
            val merged = mergeAppointmentsById(upcoming.appointments, baseMerged)
            persistAppointmentsCache(ctx, today, merged)
            FolderPrefs.setLastAppointmentSyncAt(ctx, System.currentTimeMillis())
        }
        syncAbsences(ctx, base, token)
        syncHolidays(ctx, base, token)
        syncCompanyEvents(ctx, base, token)
        // Also stamps company-only runs, which never fetch appointments.
        if (upcoming != null || companyOnly) {
            FolderPrefs.setLastAppointmentSyncAt(ctx, System.currentTimeMillis())
        }
        // Without a fetched upcoming list, the count comes from the locally cached appointments.
        val appointmentsCount = upcoming?.appointments?.size
            ?: loadCachedAppointments(ctx).size
        // Reported only when appointments were fetched, and always with zero applied day groups,
        // since no folders are written here.
        if (upcoming != null) {
            reportSyncToServer(ctx, 0, upcoming.appointments.size)
        }
        return SyncOutcome(true, appointmentsCached = appointmentsCount)
    }

    /**
     * Refreshes only TodayZusatzdatenStore for today and touches no appointment cache. Any failure
     * returns false.
     */
    fun refreshTodayZusatzdaten(ctx: Context): Boolean {
        if (!isConfigured(ctx)) return false
        return try {
            val base = NetDateApiClient.normalizeBaseUrl(FolderPrefs.getApiBaseUrl(ctx))
            val token = FolderPrefs.getApiToken(ctx)
            val today = NetDateAppointmentMapper.todayIso()
            val todayResult = NetDateApiClient.fetchAppointmentsForDay(
                base, token, today, DeviceInstall.userAgent(ctx),
                myTeamsOnly = FolderPrefs.isAppointmentsMyTeamsOnly(ctx)
            )
            if (!todayResult.success) return false
            val projectConfigs = try {
                NetDateApiClient.fetchProjectDisplayConfigs(base, token, DeviceInstall.userAgent(ctx))
            } catch (_: Exception) {
                emptyMap()
            }
            TodayZusatzdatenStore.replaceAll(ctx, today, todayResult.appointments, projectConfigs)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The local store is tried first, and the API is asked only when it has nothing. For today the
     * store is refreshed and then queried. For other days an entry is built from the matching raw
     * appointment without storing it.
     */
    fun loadZusatzEntryForAppointment(ctx: Context, appt: NetDateAppointmentMapper.Appointment): JSONObject? {
        TodayZusatzdatenStore.findForAppointment(ctx, appt)?.let { return it }
        if (!isConfigured(ctx)) return null
        return try {
            val base = NetDateApiClient.normalizeBaseUrl(FolderPrefs.getApiBaseUrl(ctx))
            val token = FolderPrefs.getApiToken(ctx)
            val day = appt.terminDatum.trim().take(10)
            // A blank appointment date gives null, with no request sent.
            if (day.isEmpty()) return null
            val dayResult = NetDateApiClient.fetchAppointmentsForDay(
                base, token, day, DeviceInstall.userAgent(ctx),
                myTeamsOnly = FolderPrefs.isAppointmentsMyTeamsOnly(ctx)
            )
            if (!dayResult.success) return null
            val projectConfigs = try {
                NetDateApiClient.fetchProjectDisplayConfigs(base, token, DeviceInstall.userAgent(ctx))
            } catch (_: Exception) {
                emptyMap()
            }
            val today = NetDateAppointmentMapper.todayIso()
            if (day == today) {
                TodayZusatzdatenStore.replaceAll(ctx, today, dayResult.appointments, projectConfigs)
                TodayZusatzdatenStore.findForAppointment(ctx, appt)
            } else {
                TodayZusatzdatenStore.findMatchingRaw(dayResult.appointments, appt)?.let { raw ->
                    val projectId = raw.optInt("project_id", 0)
                    TodayZusatzdatenStore.entryFromRaw(raw, projectConfigs[projectId])
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    fun loadCachedHolidays(ctx: Context): List<NetDateAbsenceMapper.Holiday> {
        val raw = FolderPrefs.getHolidaysCache(ctx) ?: return emptyList()
        return try {
            NetDateAbsenceMapper.parseHolidays(JSONArray(raw))
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun loadCachedCompanyEvents(ctx: Context): List<NetDateAbsenceMapper.CompanyEvent> {
        val raw = FolderPrefs.getCompanyEventsCache(ctx) ?: return emptyList()
        return try {
            NetDateAbsenceMapper.parseCompanyEvents(JSONArray(raw))
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Absences are requested from 730 days back to 366 days ahead of the device's local date, so
     * about two years of history and one year ahead. US locale keeps the yyyy-MM-dd output in
     * ASCII digits.
     */
    private fun syncAbsences(ctx: Context, base: String, token: String) {
        val from = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -730) }
        val to = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 366) }
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val result = NetDateApiClient.fetchMyAbsences(
            base,
            token,
            sdf.format(from.time),
            sdf.format(to.time),
            DeviceInstall.userAgent(ctx)
        )
        // A failed fetch keeps the previous absences cache.
        if (result.success) {
            FolderPrefs.saveAbsencesCache(ctx, result.absences)
        }
    }

    /**
     * Holidays cover today through 120 days ahead. On failure the old cache is kept.
     */
    private fun syncHolidays(ctx: Context, base: String, token: String) {
        val from = NetDateAppointmentMapper.todayIso()
        val end = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 120) }
        val to = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end.time)
        val result = NetDateApiClient.fetchHolidays(base, token, from, to, DeviceInstall.userAgent(ctx))
        if (result.success) {
            FolderPrefs.saveHolidaysCache(ctx, result.holidays)
        }
    }

    /**
     * Same 120-day window as holidays. On failure the old cache is kept.
     */
    private fun syncCompanyEvents(ctx: Context, base: String, token: String) {
        val from = NetDateAppointmentMapper.todayIso()
        val end = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 120) }
        val to = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end.time)
        val result = NetDateApiClient.fetchCompanyEvents(base, token, from, to, DeviceInstall.userAgent(ctx))
        if (result.success) {
            FolderPrefs.saveCompanyEventsCache(ctx, result.events)
        }
    }

    /**
     * Each appointment is copied and its zusatzdaten replaced by an empty object, so the main
     * cache does not hold them and the input objects stay unchanged. Today's Zusatzdaten are kept
     * through TodayZusatzdatenStore.
     */
    private fun stripZusatzdatenForStorage(appointments: List<JSONObject>): List<JSONObject> {
        return appointments.map { src ->
            JSONObject(src.toString()).apply {
                put("zusatzdaten", JSONObject())
            }
        }
    }

    /**
     * Array entries that are not JSON objects are skipped. A cache that cannot be parsed reads as
     * empty.
     */
    private fun loadMainCacheRaw(ctx: Context): List<JSONObject> {
        val raw = FolderPrefs.getAppointmentsCache(ctx) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let(::add)
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * The snapshot counts only when its stored date equals today's date part. A snapshot from an
     * earlier day gives an empty list.
     */
    private fun todaySnapshotRaw(ctx: Context, todayIso: String): List<JSONObject> {
        val snapDate = FolderPrefs.getTodayAppointmentsSnapshotDate(ctx) ?: return emptyList()
        if (snapDate != todayIso.trim().take(10)) return emptyList()
        return FolderPrefs.getTodayAppointmentsSnapshot(ctx) ?: emptyList()
    }

    private fun saveTodaySnapshot(ctx: Context, todayIso: String, appointments: List<JSONObject>) {
        FolderPrefs.saveTodayAppointmentsSnapshot(ctx, todayIso, appointments)
    }

    /**
     * Entries with a missing or non-positive id are dropped, and a later list overrides earlier
     * ones. Because LinkedHashMap keeps the first insertion order, [A(1), B(2)] merged with
     * [B'(2), C(3)] gives A, B', C.
     */
    private fun mergeAppointmentsById(vararg lists: List<JSONObject>): List<JSONObject> {
        val byId = LinkedHashMap<Int, JSONObject>()
        for (list in lists) {
            for (appt in list) {
                val id = appt.optInt("id", 0)
                if (id > 0) {
                    byId[id] = appt
                }
            }
        }
        return byId.values.toList()
    }

    private fun persistAppointmentsCache(
        ctx: Context,
        todayIso: String,
        appointments: List<JSONObject>
    ) {
        // Today's snapshot is always laid over the given list before saving, so today's entries
        // win over any older copy with the same id.
        val merged = mergeAppointmentsById(
            appointments,
            todaySnapshotRaw(ctx, todayIso.trim().take(10))
        )
        FolderPrefs.saveAppointmentsCache(ctx, stripZusatzdatenForStorage(merged))
    }

    /**
     * Base URL and token are read again here, and nothing is sent if either is blank.
     */
    private fun reportSyncToServer(ctx: Context, dayGroupsApplied: Int, appointmentsCached: Int) {
        val base = NetDateApiClient.normalizeBaseUrl(FolderPrefs.getApiBaseUrl(ctx))
        val token = FolderPrefs.getApiToken(ctx)
        if (base.isBlank() || token.isBlank()) return
        NetDateApiClient.reportAppSync(
            base, token, DeviceInstall.userAgent(ctx), dayGroupsApplied, appointmentsCached
        )
    }
}
