/*
 * Builds the rows of the appointments list from cached absences, company events, appointments and
 * live team data, and pushes each rebuilt list through the adapter. Each filter method clears
 * termineListItems, refills it, notifies appointmentAdapter and then updates the empty state,
 * subtitle and status line. Live team data is fetched on a single background thread, and the
 * result is posted back with runOnUiThread. A generation counter drops any reply that a newer
 * request has overtaken. Week planning data is restored from a JSON cache keyed by year and week.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var appointmentAdapter: AppointmentAdapter

    /**
     * Panel 0 is forced when office mode is off. Panel 3 is the only panel whose list the live
     * refresh rewrites or whose status line it sets to an error.
     */
    private var appointmentsSubPanel: Int = 0

    private lateinit var listAppointments: ListView
    private lateinit var txtApptStatus: TextView
    private lateinit var txtApptSubtitle: TextView
    private var apptFilterRow: View? = null
    private var wpBoardContainer: LinearLayout? = null
    private var wpBoardPayload: JSONObject? = null
    private var wpYear = WochenplanungBoardHelper.currentIsoWeek().year

    /**
     * The cache key has no zero padding, so week 5 reads "wp_week_<year>_5". Cached data is
     * applied only when the requested week is still the one on screen, and it is drawn only once
     * the board container exists.
     */
    private fun hydrateWochenplanungFromCache(year: Int = wpYear, week: Int = wpWeek) {
        val cached = AppJsonCache.getJson(this, "wp_week_" + year + "_" + week) ?: return
        if (year == wpYear && week == wpWeek) {
            wpBoardPayload = cached
            if (wpBoardContainer != null) {
                applyWpBoardPayload(cached)
            }
        }
    }

    /**
     * Both wpYear and wpWeek come from their own call to currentIsoWeek() during construction.
     */
    private var wpWeek = WochenplanungBoardHelper.currentIsoWeek().week

    /** Anzeige-Liste für den „Termine“-Tab. */
    private val termineListItems = mutableListOf<TermineListItem>()
    /**
     * Holds the full absence set; each filter derives its rows from it without changing it.
     */
    private val absenceAllCached = mutableListOf<NetDateAbsenceMapper.Absence>()
    private val companyEventAllCached = mutableListOf<NetDateAbsenceMapper.CompanyEvent>()

    /** Cache für den „Jetzt“-Tab. */
    private val teamsLiveCached = mutableListOf<JSONObject>()
    private var teamsLiveNowTime: String = ""
    /**
     * A single thread runs the fetches one at a time, in the order they were submitted.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Only own absences that are not team absences are listed. compareByDescending on the boolean
     * puts today's and upcoming entries first, and start, end and id then give a stable order.
     */
    private fun applyMyVacationFilter() {
        val today = NetDateAppointmentMapper.todayIso()
        val all = absenceAllCached
            .filter { it.isOwn && !it.isTeamAbsence }
            .sortedWith(
                compareByDescending<NetDateAbsenceMapper.Absence> { it.isTodayOrUpcoming(today) }
                    .thenBy { it.startDate }
                    .thenBy { it.endDate }
                    .thenBy { it.id },
            )
        termineListItems.clear()
        all.forEach { termineListItems.add(TermineListItem.Abs(it)) }
        appointmentAdapter.notifyDataSetChanged()
        listAppointments.divider = null
        listAppointments.dividerHeight = 0
        applyApptEmpty(termineListItems.isEmpty(), R.string.appt_empty_my_vacation, false)
        txtApptSubtitle.setText(R.string.appt_subtitle_my_vacation)
        apptFilterRow?.visibility = View.GONE
        updateAppointmentStatusLine()
        updateAppointmentCountdownTicker()
    }

    /**
     * Without office mode this panel is left for panel 0. Appointments mapped from the live team
     * data are preferred, and the cache is used only when none map. Company events still lead the
     * list. The silent refresh at the end can later replace these rows with live appointments
     * alone.
     */
    private fun applyNowAppointmentsFilter() {
        if (!FolderPrefs.isOfficeMode(this)) {
            appointmentsSubPanel = 0
            selectAppointmentsTabByPanel(0)
            applyAppointmentsFilter()
            return
        }
        val today = NetDateAppointmentMapper.todayIso()
        val fromLive = teamsLiveCached.mapNotNull { team ->
            NetDateAppointmentMapper.appointmentFromTeamsLive(team, today)
        }.filter { matchesAppointmentFilter(it) }
        val nowList = if (fromLive.isNotEmpty()) fromLive else appointmentsLiveNowFromCache()
        val holidays = activeCompanyEvents()
        val mergedNow = mergeTermineList(
            emptyList(),
            emptyList(),
            nowList,
            holidays,
        )
        termineListItems.clear()
        termineListItems.addAll(mergedNow)
        appointmentAdapter.notifyDataSetChanged()
        listAppointments.divider = null
        listAppointments.dividerHeight = 0
        applyApptEmpty(termineListItems.isEmpty(), R.string.appt_empty_now, true)
        txtApptSubtitle.setText(R.string.appt_subtitle_now)
        updateAppointmentStatusLine()
        updateAppointmentCountdownTicker()
        refreshTeamsLiveNow(silent = true)
    }

    /**
     * Lists today's open appointments that have a team and are running now, keeping one per team.
     * The times are zero-padded "HH:mm" strings, so comparing them as strings orders them like
     * clock times.
     */
    private fun appointmentsLiveNowFromCache(): List<NetDateAppointmentMapper.Appointment> {
        val today = NetDateAppointmentMapper.todayIso()
        val nowHm = SimpleDateFormat("HH:mm", Locale.US).format(Date())
        val seen = linkedSetOf<String>()
        val out = mutableListOf<NetDateAppointmentMapper.Appointment>()
        for (a in filteredAppointmentCache()
            .filter {
                !it.isDone &&
                    it.terminDatum.trim().take(10) == today &&
                    !it.teamName.isBlank()
            }
            .sortedBy { it.uhrzeitStart }
        ) {
            // A start of "9:30" with no end gives a window from 09:30 to 10:30. At 10:30 the
            // appointment is already excluded, because the end is exclusive.
            val start = parseHm(a.uhrzeitStart) ?: "08:00"
            val end = endOf(start, a.uhrzeitEnde)
            if (nowHm < start || nowHm >= end) continue
            // The list is sorted by start, so the earliest running appointment of a team wins. The
            // team key ignores case and surrounding spaces.
            val key = a.teamName.trim().lowercase(Locale.ROOT)
            if (key in seen) continue
            seen.add(key)
            out.add(a)
        }
        return out.sortedBy { it.teamName }
    }

    /**
     * Reads only a leading h:mm or hh:mm. The hour is clamped to 0–23, and the minutes are kept as
     * written. For example, "7:05 Uhr" becomes "07:05" and "25:00" becomes "23:00".
     */
    private fun parseHm(value: String): String? {
        val m = Regex("""^(\d{1,2}):(\d{2})""").find(value.trim()) ?: return null
        val h = m.groupValues[1].toInt().coerceIn(0, 23)
        return String.format(Locale.US, "%02d:%s", h, m.groupValues[2])
    }

    /**
     * When the end time cannot be read, the start plus one hour is used, with the same minutes and
     * the hour capped at 23. For example, 22:45 gives 23:45.
     */
    private fun endOf(start: String, end: String): String =
        parseHm(end) ?: run {
            val h = start.take(2).toIntOrNull() ?: 8
            val m = start.takeLast(2)
            String.format(Locale.US, "%02d:%s", (h + 1).coerceAtMost(23), m)
        }

    private fun refreshTeamsLiveNow(silent: Boolean) {
        if (!FolderPrefs.isOfficeMode(this) || !NetDateAppointmentSync.isConfigured(this)) return
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (baseUrl.isBlank() || token.isBlank()) return
        // Only a reply whose generation still matches the counter is applied, so older replies are
        // dropped.
        val gen = ++teamsLiveRefreshGen
        ioExecutor.execute {
            val result = NetDateApiClient.fetchTeamsLive(baseUrl, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                if (isFinishing || gen != teamsLiveRefreshGen) return@runOnUiThread
                // A silent refresh never shows an error, and an error is shown only on panel 3.
                if (!result.success) {
                    if (!silent && appointmentsSubPanel == 3) {
                        txtApptStatus.text = getString(R.string.appt_status_error, result.error ?: "?")
                    }
                    return@runOnUiThread
                }
                // The live cache is updated on every success, even when another panel is visible,
                // so a later switch to panel 3 can build from it.
                teamsLiveCached.clear()
                teamsLiveCached.addAll(result.teams)
                teamsLiveNowTime = result.nowTime
                if (appointmentsSubPanel != 3) return@runOnUiThread
                // The server's date is used when it sends one, so the device date is only a
                // fallback.
                val today = result.today.ifBlank { NetDateAppointmentMapper.todayIso() }
                val fromLive = teamsLiveCached.mapNotNull { team ->
                    NetDateAppointmentMapper.appointmentFromTeamsLive(team, today)
                }.filter { matchesAppointmentFilter(it) }
                termineListItems.clear()
                termineListItems.addAll(fromLive.map { TermineListItem.Appt(it) })
                appointmentAdapter.notifyDataSetChanged()
                applyApptEmpty(termineListItems.isEmpty(), R.string.appt_empty_now, true)
                updateAppointmentStatusLine()
            }
        }
    }

    private var teamsLiveRefreshGen = 0

    /**
     * Company events always come first, ordered by date and start time, whatever their date. All
     * other rows are sorted by date, then time, then rank.
     */
    private fun mergeTermineList(
        holidays: List<NetDateAbsenceMapper.Holiday>,
        absences: List<NetDateAbsenceMapper.Absence>,
        appts: List<NetDateAppointmentMapper.Appointment>,
        companyEvents: List<NetDateAbsenceMapper.CompanyEvent> = emptyList(),
    ): List<TermineListItem> {
        /** Sortierzeile: Datum, Uhrzeit, Rang (Feiertag < Abwesenheit < Termin). */
        data class SortRow(val date: String, val time: String, val rank: Int, val item: TermineListItem)

        val events = companyEvents.sortedWith(
            compareBy(
                { it.eventDate.trim().take(10) },
                { it.uhrzeitStart.trim().take(5).ifBlank { "00:00" } },
            ),
        ).map { TermineListItem.CoEv(it) }
        val rows = mutableListOf<SortRow>()
        holidays.forEach { h ->
            rows.add(SortRow(h.date.trim().take(10), "00:00", 0, TermineListItem.Hol(h)))
        }
        absences.forEach { a ->
            rows.add(SortRow(a.startDate.trim().take(10), "00:02", 1, TermineListItem.Abs(a)))
        }
        appts.forEach { t ->
            val date = t.terminDatum.trim().take(10)
            // An appointment with no start time sorts last on its date.
            val time = t.uhrzeitStart.trim().take(5).ifBlank { "99:99" }
            rows.add(SortRow(date, time, 2, TermineListItem.Appt(t)))
        }
        return events + rows.sortedWith(compareBy({ it.date }, { it.time }, { it.rank }))
            .map { it.item }
    }

    /**
     * Keeps company events that are not past, ordered by date and then team name.
     */
    private fun activeCompanyEvents(): List<NetDateAbsenceMapper.CompanyEvent> =
        companyEventAllCached
            .filter { it.isNotPast() }
            .sortedWith(compareBy({ it.eventDate }, { it.teamName }))
}
