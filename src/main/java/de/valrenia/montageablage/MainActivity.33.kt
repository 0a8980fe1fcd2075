/*
 * Builds the appointments tab from a sub-panel number and loads past appointments in the
 * background. applyAppointmentsFilter picks today, future, past, calendar, "now" or vacation
 * views, then merges holidays, absences, appointments and company events into one adapter list.
 * Past appointments cover the last fourteen days: they come first from a JSON disk cache tied to
 * that range, then from the API on a single worker thread, and a generation counter drops stale
 * replies. The other hydrate methods fill the inbox, vehicle and equipment lists from the same
 * cache, and session flags stop automatic refetches until they are reset.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.LocalDate
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * Does nothing until the adapter and list view exist. Panel 2 is the calendar, 3 and 4 hand
     * off to their own filters, 1 shows future entries, 5 shows past entries, and any other value
     * shows today.
     */
    private fun applyAppointmentsFilter() {
        if (!::appointmentAdapter.isInitialized || !::listAppointments.isInitialized) return
        val todayIso = NetDateAppointmentMapper.todayIso()
        val isCalendar = appointmentsSubPanel == 2
        // Leaving the calendar clears the scroll-collapse flag, so the calendar box is visible
        // again on return.
        if (!isCalendar) apptCalendarCollapsedByScroll = false
        if (::apptCalendarBox.isInitialized) {
            apptCalendarBox.visibility = if (isCalendar && !apptCalendarCollapsedByScroll) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        if (::txtApptDayStatus.isInitialized) {
            txtApptDayStatus.visibility = if (isCalendar) View.VISIBLE else View.GONE
        }
        apptFilterRow?.visibility = if (appointmentsSubPanel == 4) View.GONE else View.VISIBLE

        if (isCalendar) {
            renderApptMonthGrid()
            loadApptCalendarDay(selectedApptCalIso, fetchIfMissing = true)
            txtApptSubtitle.setText(R.string.appt_subtitle_calendar)
            updateAppointmentStatusLine()
            updateAppointmentCountdownTicker()
            return
        }

        if (appointmentsSubPanel == 3) {
            applyNowAppointmentsFilter()
            return
        }

        if (appointmentsSubPanel == 4) {
            applyMyVacationFilter()
            return
        }

        val baseAppts = filteredAppointmentCache()
        val allAbsences = filteredAbsenceCache()
        val filteredAppts = when (appointmentsSubPanel) {
            // Dates are compared as the first ten characters of ISO strings, so plain string order
            // matches calendar order for yyyy-MM-dd values.
            1 -> baseAppts.filter { it.terminDatum.trim().take(10) > todayIso }
            5 -> {
                // This may only start an asynchronous load. The list shows whatever is cached now,
                // and the load callback runs this method again while panel 5 is still selected.
                ensurePastAppointmentsLoaded()
                filteredPastAppointmentCache()
            }
            else -> baseAppts.filter { it.terminDatum.trim().take(10) == todayIso }
        }
        val filteredAbsences = when (appointmentsSubPanel) {
            1 -> allAbsences.filter { it.startsAfter(todayIso) }
            5 -> emptyList()
            else -> allAbsences.filter { it.covers(todayIso) }
        }
        val filteredHolidays = when (appointmentsSubPanel) {
            1 -> holidayAllCached.filter { it.isAfter(todayIso) }
            5 -> emptyList()
            else -> holidayAllCached.filter { it.isOn(todayIso) }
        }
        // Company events are left out of the past view, like holidays and absences.
        val eventsForList = if (appointmentsSubPanel == 5) emptyList() else activeCompanyEvents()
        termineListItems.clear()
        termineListItems.addAll(mergeTermineList(filteredHolidays, filteredAbsences, filteredAppts, eventsForList))
        appointmentAdapter.notifyDataSetChanged()
        listAppointments.divider = null
        listAppointments.dividerHeight = 0
        val emptyMsg = when (appointmentsSubPanel) {
            1 -> R.string.appt_empty_future
            5 -> R.string.appt_empty_past
            else -> R.string.appt_empty_today
        }
        applyApptEmpty(empty = termineListItems.isEmpty(), messageRes = emptyMsg, offerSync = true)
        txtApptSubtitle.setText(
            when {
                appointmentsSubPanel == 5 && FolderPrefs.isOfficeMode(this@MainActivity) ->
                    R.string.appt_subtitle_past_office
                appointmentsSubPanel == 5 ->
                    R.string.appt_subtitle_past
                appointmentsSubPanel == 1 && FolderPrefs.isOfficeMode(this@MainActivity) ->
                    R.string.appt_subtitle_future_office
                appointmentsSubPanel == 1 ->
                    R.string.appt_subtitle_future
                FolderPrefs.isOfficeMode(this@MainActivity) ->
                    R.string.appt_subtitle_today_office
                else ->
                    R.string.appt_subtitle_today
            },
        )
        // During a past load, the status line keeps the loading text that
        // ensurePastAppointmentsLoaded set.
        if (appointmentsSubPanel != 5 || !appointmentPastLoading) updateAppointmentStatusLine()
        updateAppointmentCountdownTicker()
    }

    /**
     * Returns the inclusive range from fourteen days ago to yesterday, as ISO strings from
     * LocalDate.toString. Today itself is never part of it.
     */
    private fun pastRangeIso(): Pair<String, String> {
        val today = LocalDate.now()
        return Pair(
            today.minusDays(14).toString(),
            today.minusDays(1).toString(),
        )
    }

    /**
     * Keeps cached past appointments that pass the shared filter and fall inside pastRangeIso. It
     * sorts newest day first, then breaks ties by the full terminDatum string in descending order.
     */
    private fun filteredPastAppointmentCache(): List<NetDateAppointmentMapper.Appointment> {
        val (fromIso, toIso) = pastRangeIso()
        return appointmentPastCached
            .filter { matchesAppointmentFilter(it) }
            .filter { appt ->
                val day = appt.terminDatum.trim().take(10)
                day >= fromIso && day <= toIso
            }
            .sortedWith(
                compareByDescending<NetDateAppointmentMapper.Appointment> { it.terminDatum.trim().take(10) }
                    .thenByDescending { it.terminDatum },
            )
    }

    private fun ensurePastAppointmentsLoaded(force: Boolean = false) {
        // Without force, this returns when the data is already loaded and fetched this session, or
        // when a load is already running.
        if (!force && appointmentPastLoaded && sessionPastFetched) return
        if (!force && appointmentPastLoading) return
        // Without a configured sync, the list becomes an empty loaded list, so callers stop asking
        // for a load.
        if (!NetDateAppointmentSync.isConfigured(this)) {
            appointmentPastCached.clear()
            appointmentPastLoaded = true
            appointmentPastLoading = false
            return
        }
        // The disk cache fills the list first, so the view has data while the network request
        // runs.
        hydratePastAppointmentsFromCache()
        // Hydration can mark the list as loaded. If the session fetch has also happened,
        // re-rendering is enough and no request is sent.
        if (!force && sessionPastFetched && appointmentPastLoaded) {
            if (appointmentsSubPanel == 5) applyAppointmentsFilter()
            return
        }

        // Each request takes a new generation number. Only the callback whose number still matches
        // may change state.
        val gen = ++appointmentPastLoadGen
        appointmentPastLoading = true
        if (appointmentPastCached.isEmpty()) {
            // The loading text appears only when there is nothing cached to show.
            txtApptStatus.text = getString(R.string.appt_status_loading)
        }
        ioExecutor.execute {
            val apiBase = NetDateApiClient.normalizeBaseUrl(FolderPrefs.getApiBaseUrl(this))
            val apiToken = FolderPrefs.getApiToken(this)
            val (from, to) = pastRangeIso()
            val myTeamsOnly = FolderPrefs.isAppointmentsMyTeamsOnly(this)
            val ua = DeviceInstall.userAgent(this)
            val result = NetDateApiClient.fetchAppointmentsInRange(
                apiBaseUrl = apiBase,
                apiToken = apiToken,
                from = from,
                to = to,
                myTeamsOnly = myTeamsOnly,
                userAgent = ua,
            )
            // Entries that parseAppointment cannot read are dropped.
            val parsed = if (result.success) {
                result.appointments.mapNotNull { NetDateAppointmentMapper.parseAppointment(it) }
            } else {
                emptyList()
            }
            // The raw JSON is stored with its from/to range, so hydration can reject it once the
            // range moves. Errors while writing the cache are ignored.
            if (result.success) {
                try {
                    val arr = org.json.JSONArray()
                    for (obj in result.appointments) arr.put(obj)
                    AppJsonCache.putJson(
                        this,
                        "past_appointments",
                        org.json.JSONObject()
                            .put("from", from)
                            .put("to", to)
                            .put("appointments", arr),
                    )
                } catch (_: Exception) {
                }
            }
            runOnUiThread {
                // Replies are discarded after the activity finishes or when a newer request has
                // started.
                if (isFinishing || gen != appointmentPastLoadGen) return@runOnUiThread
                appointmentPastLoading = false
                // A successful reply replaces the list completely, even when it is empty.
                if (result.success) {
                    sessionPastFetched = true
                    appointmentPastCached.clear()
                    appointmentPastCached.addAll(parsed)
                    appointmentPastLoaded = true
                } else if (!appointmentPastLoaded) {
                    appointmentPastLoaded = appointmentPastCached.isNotEmpty()
                    if (appointmentPastCached.isEmpty()) {
                        if (isApiAuthError(result.error)) {
                            handleSessionExpired()
                        } else {
                            txtApptStatus.text = getString(R.string.appt_status_error, result.error ?: "?")
                        }
                    }
                }
                // Only panel 5 needs a full re-render; other panels just refresh the status line.
                if (appointmentsSubPanel == 5) {
                    applyAppointmentsFilter()
                } else {
                    updateAppointmentStatusLine()
                }
            }
        }
    }

    /**
     * Clearing appointmentPastLoaded together with sessionPastFetched makes the next
     * ensurePastAppointmentsLoaded call fetch again.
     */
    private fun resetSessionDataRefreshFlags() {
        sessionInboxFetched = false
        sessionKfzFetched = false
        sessionTechnikFetched = false
        sessionWpFetchedKey = null
        sessionPastFetched = false
        appointmentPastLoaded = false
    }

    /**
     * An in-memory list takes priority. Cached JSON is used only when its from/to range equals
     * today's range, and the list counts as loaded only when at least one entry was parsed.
     */
    private fun hydratePastAppointmentsFromCache() {
        if (appointmentPastCached.isNotEmpty()) {
            appointmentPastLoaded = true
            return
        }
        val json = AppJsonCache.getJson(this, "past_appointments") ?: return
        val (from, to) = pastRangeIso()
        if (json.optString("from") != from || json.optString("to") != to) return
        val arr = json.optJSONArray("appointments") ?: return
        val parsed = mutableListOf<NetDateAppointmentMapper.Appointment>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i)
            NetDateAppointmentMapper.parseAppointment(obj)?.let { parsed.add(it) }
        }
        appointmentPastCached.clear()
        appointmentPastCached.addAll(parsed)
        appointmentPastLoaded = parsed.isNotEmpty()
    }

    /**
     * Runs only when the inbox list is empty. The filter is applied only once swipeInbox exists,
     * while the unread count and badge are always updated from the cached data.
     */
    private fun hydrateInboxFromCache() {
        if (inboxAllItems.isNotEmpty()) return
        val cached = AppJsonCache.getJson(this, "inbox_messages") ?: return
        val result = NetDateApiClient.inboxListFromJson(cached)
        inboxAllItems.clear()
        inboxAllItems.addAll(result.items)
        if (::swipeInbox.isInitialized) {
            applyInboxFilter()
        }
        FolderPrefs.setInboxUnreadCount(this, result.unreadCount)
        applyInboxBadge(result.unreadCount)
    }

    /**
     * The office-mode setting is stored before the cache lookup and decides which key to read.
     * Office mode loads the whole fleet; otherwise only the user's own vehicle and trailer are
     * loaded.
     */
    private fun hydrateKfzFromCache() {
        if (kfzAllItems.isNotEmpty()) return
        kfzOfficeMode = FolderPrefs.isOfficeMode(this)
        if (kfzOfficeMode) {
            val cached = AppJsonCache.getJson(this, "kfz_office_fleet") ?: return
            val result = NetDateApiClient.vehiclesFromJson(cached)
            kfzAllItems.clear()
            kfzAllItems.addAll(result.items)
        } else {
            val cached = AppJsonCache.getJson(this, "kfz_my_vehicle") ?: return
            val result = NetDateApiClient.myVehicleFromJson(cached)
            kfzAllItems.clear()
            result.vehicle?.let { kfzAllItems.add(it) }
            result.trailer?.let { kfzAllItems.add(it) }
        }
        if (::listKfz.isInitialized) {
            applyKfzFilter()
        }
    }

    /**
     * Like the inbox: this fills the list only when it is empty and a cache entry exists, and
     * filters only once listTechnik is initialised.
     */
    private fun hydrateTechnikFromCache() {
        if (technikAllItems.isNotEmpty()) return
        val cached = AppJsonCache.getJson(this, "technik_mine") ?: return
        val result = NetDateApiClient.myEquipmentFromJson(cached)
        technikAllItems.clear()
        technikAllItems.addAll(result.items)
        if (::listTechnik.isInitialized) {
            applyTechnikFilter()
        }
    }

    /**
     * Changed only on the UI thread; the worker thread builds a separate list that is swapped in
     * by runOnUiThread.
     */
    private val appointmentPastCached = mutableListOf<NetDateAppointmentMapper.Appointment>()
    private val holidayAllCached = mutableListOf<NetDateAbsenceMapper.Holiday>()
    private var selectedApptCalIso: String = NetDateAppointmentMapper.todayIso()

    private var appointmentPastLoaded = false
    private var appointmentPastLoading = false
    /**
     * Incremented for each past load and compared in the callback to find stale replies.
     */
    private var appointmentPastLoadGen = 0

    private lateinit var listKfz: ListView
    private var kfzAllItems: MutableList<NetDateApiClient.ApiVehicle> = mutableListOf()
    private var kfzOfficeMode = false
    private lateinit var listTechnik: ListView
    private var technikAllItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    // Termine
    private lateinit var listAppointments: ListView
    private lateinit var appointmentAdapter: AppointmentAdapter
    private var apptFilterRow: View? = null
    // Zeitraum-Kalender
    private lateinit var apptCalendarBox: View
    private lateinit var txtApptDayStatus: TextView
    private val termineListItems = mutableListOf<TermineListItem>()
    /**
     * Sub-panel code: 1 future, 2 calendar, 3 now, 4 vacation, 5 past, anything else today.
     */
    private var appointmentsSubPanel = 0

    // Inbox
    private lateinit var swipeInbox: SwipeRefreshLayout
    private var inboxAllItems: MutableList<ApiInboxMessage> = mutableListOf()

    /** Session-Schutz gegen mehrfachen automatischen Refresh. */
    private var sessionPastFetched = false
    private var sessionInboxFetched = false
    private var sessionKfzFetched = false
    private var sessionTechnikFetched = false
    /**
     * A key rather than a boolean, so this flag is cleared by setting it to null.
     */
    private var sessionWpFetchedKey: String? = null


    private lateinit var txtApptStatus: TextView
    private lateinit var txtApptSubtitle: TextView

    /**
     * Set when scrolling hides the calendar box. It is cleared whenever a non-calendar panel is
     * applied.
     */
    private var apptCalendarCollapsedByScroll = false

    /**
     * A single thread, so background fetches run one at a time in the order they were submitted.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

}
