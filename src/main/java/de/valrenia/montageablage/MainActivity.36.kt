/*
 * Builds the day list under the appointment calendar from cached appointments, absences, holidays
 * and company events. When the cache has nothing for the day, it fetches that day's appointments
 * on a background thread. loadApptCalendarDay filters the caches and passes them to
 * showApptCalendarDayList, which merges them into termineListItems, refreshes the adapter and
 * chooses the status text. A generation counter and a check on the selected day throw away fetch
 * results that arrive late. Scrolling hides the calendar box with an animated transition and shows
 * it again at the top; the dialogs show details of one absence, holiday or company event.
 */
package de.valrenia.montageablage

import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import java.util.concurrent.Executors

// This file shows part of the MainActivity class. It covers loading the appointment
// calendar for a day, filling the day list with appointments, absences, holidays and
// company events, collapsing the calendar while scrolling, and the info dialogs.
// Members used here but declared in other parts of the class:
//   private fun applyApptEmpty(empty: Boolean, messageRes: Int, offerSync: Boolean)
//   private fun matchesAppointmentFilter(appt: NetDateAppointmentMapper.Appointment): Boolean
//   private fun filteredAbsenceCache(): List<NetDateAbsenceMapper.Absence>
//   private fun appointmentsForIsoDate(iso: String): List<NetDateAppointmentMapper.Appointment>
//   private fun renderApptMonthGrid()
//   private fun updateAppointmentStatusLine()
//   private fun isApiAuthError(message: String?): Boolean
//   private fun handleSessionExpired()
//   private class AppointmentAdapter : BaseAdapter()
//   mergeTermineList
class MainActivity : AppCompatActivity() {

    // Termine-Liste — Termine + Urlaub/Krank + Feiertage + Veranstaltungen
    private lateinit var panelAppointments: View
    private lateinit var listAppointments: ListView
    /**
     * Appointments fetched per day from the API; a non-empty fetch replaces that day's entries
     * here and then redraws the month grid.
     */
    private val appointmentDayExtras = mutableListOf<NetDateAppointmentMapper.Appointment>()
    private val holidayAllCached = mutableListOf<NetDateAbsenceMapper.Holiday>()
    private val companyEventAllCached = mutableListOf<NetDateAbsenceMapper.CompanyEvent>()
    /**
     * Backing list of appointmentAdapter; it is always cleared and refilled before
     * notifyDataSetChanged is called.
     */
    private val termineListItems = mutableListOf<TermineListItem>()
    private lateinit var appointmentAdapter: AppointmentAdapter
    private lateinit var apptCalendarBox: View
    private lateinit var txtApptDayStatus: TextView
    /**
     * Day last requested, as a ten-character date; a fetch result for any other day is dropped on
     * arrival.
     */
    private var selectedApptCalIso = NetDateAppointmentMapper.todayIso()
    /**
     * Raised once per started fetch, so only the newest fetch may update the UI.
     */
    private var apptCalendarDayGen = 0
    /**
     * One worker thread, so fetches run one at a time in the order they were submitted.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Day fetch results and the scroll collapse take effect only while this is 2.
     */
    private var appointmentsSubPanel = 0
    /**
     * Remembers whether scrolling hid the calendar, so repeated scroll callbacks don't restart the
     * transition.
     */
    private var apptCalendarCollapsedByScroll = false

    private fun loadApptCalendarDay(iso: String, fetchIfMissing: Boolean) {
        // A value with a time part, such as yyyy-MM-ddTHH:mm, is cut to its yyyy-MM-dd date part.
        val day = iso.trim().take(10)
        selectedApptCalIso = day
        val dayLabel = NetDateAppointmentMapper.formatIsoDateDe(day)

        // Ties on start time are broken by id, so the order stays the same between renders.
        val dayAppts = appointmentsForIsoDate(day)
            .sortedWith(compareBy({ it.uhrzeitStart }, { it.id }))
        val dayAbsences = filteredAbsenceCache().filter { it.covers(day) }
        val dayHolidays = holidayAllCached.filter { it.isOn(day) }
        val dayCompanyEvents = companyEventAllCached.filter { it.isOn(day) }
        // Cached data is shown at once, before any network call.
        showApptCalendarDayList(dayAppts, dayAbsences, dayHolidays, dayCompanyEvents, dayLabel)

        // Fetches only when nothing at all is cached for the day and the caller allows it; even
        // one holiday alone stops the call.
        if (dayAppts.isNotEmpty() || dayAbsences.isNotEmpty() || dayHolidays.isNotEmpty() || dayCompanyEvents.isNotEmpty() || !fetchIfMissing) return
        // Without an API configuration the list stays as rendered, and the status shows the
        // empty-day text.
        if (!NetDateAppointmentSync.isConfigured(this)) {
            txtApptDayStatus.text = getString(R.string.appt_day_status_empty, dayLabel)
            return
        }

        // Captured so the callback can tell whether a newer request replaced this one.
        val gen = ++apptCalendarDayGen
        txtApptDayStatus.text = getString(R.string.appt_day_status_loading, dayLabel)

        ioExecutor.execute {
            // Preferences are read on the worker thread, right before the request.
            val base = NetDateApiClient.normalizeBaseUrl(FolderPrefs.getApiBaseUrl(this))
            val token = FolderPrefs.getApiToken(this)
            val result = NetDateApiClient.fetchAppointmentsForDay(
                base,
                token,
                day,
                DeviceInstall.userAgent(this),
                FolderPrefs.isAppointmentsMyTeamsOnly(this)
            )
            // Entries that fail to parse are dropped, and the same filter used for cached
            // appointments is applied.
            val loaded = if (result.success) {
                result.appointments
                    .mapNotNull { NetDateAppointmentMapper.parseAppointment(it) }
                    .filter { matchesAppointmentFilter(it) }
                    .sortedWith(compareBy({ it.uhrzeitStart }, { it.id }))
            } else {
                // A failed fetch becomes an empty list; its message stays in result.error for the
                // UI step.
                emptyList()
            }
            runOnUiThread {
                // Ignored if the activity is finishing, a newer fetch started, or the user moved
                // to another day.
                if (isFinishing || gen != apptCalendarDayGen || selectedApptCalIso != day) return@runOnUiThread
                if (appointmentsSubPanel != 2) return@runOnUiThread
                if (loaded.isNotEmpty()) {
                    // Removes this day's old extras first, so a refetch doesn't duplicate them;
                    // dates are compared on the same trimmed ten characters.
                    appointmentDayExtras.removeAll { it.terminDatum.trim().take(10) == day }
                    appointmentDayExtras.addAll(loaded)
                    renderApptMonthGrid()
                }
                // The caches are read again on the UI thread because they may have changed while
                // the fetch ran.
                val absDay = filteredAbsenceCache().filter { it.covers(day) }
                val holDay = holidayAllCached.filter { it.isOn(day) }
                val compDay = companyEventAllCached.filter { it.isOn(day) }
                // An error is shown only if the fetch failed and there is nothing else to show;
                // otherwise a failure is silent and the cached items are displayed.
                if (!result.success && loaded.isEmpty() && absDay.isEmpty() && holDay.isEmpty() && compDay.isEmpty()) {
                    // An authentication error leads to session handling instead of an error
                    // message.
                    if (isApiAuthError(result.error)) {
                        handleSessionExpired()
                    } else {
                        // "?" fills the message when the result carries no error text.
                        txtApptDayStatus.text = getString(R.string.appt_status_error, result.error ?: "?")
                        termineListItems.clear()
                        appointmentAdapter.notifyDataSetChanged()
                        applyApptEmpty(true, R.string.appt_empty_calendar, offerSync = false)
                    }
                    return@runOnUiThread
                }
                // A successful fetch with zero appointments also ends here, showing the cached
                // items or the empty state.
                showApptCalendarDayList(loaded, absDay, holDay, compDay, dayLabel)
            }
        }
    }

    private fun showApptCalendarDayList(
        appts: List<NetDateAppointmentMapper.Appointment>,
        absences: List<NetDateAbsenceMapper.Absence>,
        holidays: List<NetDateAbsenceMapper.Holiday>,
        companyEvents: List<NetDateAbsenceMapper.CompanyEvent>,
        dayLabel: String
    ) {
        termineListItems.clear()
        // mergeTermineList decides the order of the four kinds in the list.
        termineListItems.addAll(mergeTermineList(holidays, absences, appts, companyEvents))
        appointmentAdapter.notifyDataSetChanged()
        // Dividers are cleared on every render, so the list items draw their own spacing.
        listAppointments.divider = null
        listAppointments.dividerHeight = 0
        val empty = termineListItems.isEmpty()
        applyApptEmpty(empty, R.string.appt_empty_calendar, offerSync = false)
        val tc = appts.size
        val ac = absences.size
        val hc = holidays.size
        val ec = companyEvents.size
        val oc = ac + hc + ec
        // Example: 2 appointments and 1 holiday give tc=2 and oc=1, so the mixed text is used.
        // Absences together with company events but no appointments fall to the absences text,
        // which counts only the absences.
        txtApptDayStatus.text = when {
            empty -> getString(R.string.appt_day_status_empty, dayLabel)
            ec > 0 && tc == 0 && ac == 0 && hc == 0 -> getString(R.string.appt_day_status_company, dayLabel, ec)
            hc > 0 && tc == 0 && ac == 0 && ec == 0 -> getString(R.string.appt_day_status_holidays, dayLabel, hc)
            oc > 0 && tc > 0 -> getString(R.string.appt_day_status_mixed, dayLabel, tc, oc)
            ac > 0 -> getString(R.string.appt_day_status_absences, dayLabel, ac)
            else -> getString(R.string.appt_day_status, dayLabel, tc)
        }
        // Runs after the day status is set.
        updateAppointmentStatusLine()
    }

    private fun updateApptCalendarCollapseFromScroll() {
        if (appointmentsSubPanel != 2) return
        if (!::listAppointments.isInitialized || !::apptCalendarBox.isInitialized) return
        // A hidden list, such as in the empty state, always brings the calendar back.
        if (listAppointments.visibility != View.VISIBLE) {
            setApptCalendarCollapsedByScroll(false)
            return
        }
        val first = listAppointments.firstVisiblePosition
        val topChild = listAppointments.getChildAt(0)
        // "At top" means the first item is at index 0 and not pushed above the list's top edge; an
        // empty list with no child also counts.
        val atTop = (first <= 0) && (topChild == null || topChild.top >= 0)
        // A list that cannot scroll either way leaves the calendar as it is
        when {
            atTop -> setApptCalendarCollapsedByScroll(false)
            // Collapses only once the first visible position is at least 1. A list scrolled only
            // part of the way into row 0 changes nothing, which keeps the calendar from
            // flickering.
            first >= 1 && (listAppointments.canScrollVertically(1) || listAppointments.canScrollVertically(-1)) ->
                setApptCalendarCollapsedByScroll(true)
        }
    }

    private fun setApptCalendarCollapsedByScroll(collapsed: Boolean) {
        // Outside sub-panel 2 only the flag is reset; the box's visibility is left alone.
        if (appointmentsSubPanel != 2) {
            apptCalendarCollapsedByScroll = false
            return
        }
        // Same state means no work, so the animation isn't restarted.
        if (apptCalendarCollapsedByScroll == collapsed) return
        apptCalendarCollapsedByScroll = collapsed
        // The change animates only if the panel is a ViewGroup; otherwise the visibility switches
        // instantly.
        val root = panelAppointments as? ViewGroup
        if (root != null) {
            val transition = AutoTransition().apply { duration = 180 }
            TransitionManager.beginDelayedTransition(root, transition)
        }
        // GONE also frees the calendar's space for the list.
        apptCalendarBox.visibility = if (collapsed) View.GONE else View.VISIBLE
    }

    private fun absenceOwnKindLabel(absence: NetDateAbsenceMapper.Absence): String {
        // The note is lowercased with the German locale and searched for German and English
        // keywords. "Sick" is checked first, so a note that mentions both gives the sick label.
        val raw = absence.note.lowercase(Locale.GERMANY)
        return when {
            raw.contains("krank") || raw.contains("sick") -> getString(R.string.absence_chip_sick)
            raw.contains("urlaub") || raw.contains("vacation") || raw.contains("ferien") ->
                getString(R.string.absence_chip_vacation)
            else -> getString(R.string.absence_chip_own)
        }
    }

    private fun showAbsenceInfo(absence: NetDateAbsenceMapper.Absence) {
        // A team absence takes precedence over the own-absence labels.
        val kindPrefix = when {
            absence.isTeamAbsence -> getString(R.string.absence_kind_team)
            absence.isOwn -> absenceOwnKindLabel(absence)
            else -> getString(R.string.absence_kind_user)
        }
        val body = buildString {
            append(getString(R.string.absence_info_dates, absence.dateRangeLabelDe()))
            // A blank note adds nothing, so the body is then only the date range.
            if (absence.note.isNotBlank()) {
                append("\n\n")
                append(absence.note)
            }
        }
        android.app.AlertDialog.Builder(this)
            .setTitle("$kindPrefix · ${absence.label}")
            .setMessage(body)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showHolidayInfo(holiday: NetDateAbsenceMapper.Holiday) {
        // The scope text depends only on isFederal.
        val scopeLabel = getString(
            if (holiday.isFederal) R.string.holiday_scope_federal
            else R.string.holiday_scope_regional
        )
        android.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.holiday_info_title))
            .setMessage(
                getString(
                    R.string.holiday_info_body,
                    holiday.name,
                    holiday.dateLabelDe(),
                    scopeLabel
                )
            )
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showCompanyEventInfo(event: NetDateAbsenceMapper.CompanyEvent) {
        val body = buildString {
            append(event.dateLabelDe())
            val time = event.timeLabel()
            // The time part and its separator are left out when timeLabel is empty.
            if (time.isNotEmpty()) {
                append(" · ")
                append(time)
            }
            append("\n")
            append(event.audienceLabel())
            // The creator line appears only for a non-blank name.
            if (event.createdByName.isNotBlank()) {
                append("\n")
                append(getString(R.string.company_event_created_by, event.createdByName))
            }
            if (event.notes.isNotBlank()) {
                append("\n\n")
                append(event.notes)
            }
            append("\n\n")
            // The fixed hint always ends the body, even when there are no notes.
            append(getString(R.string.company_event_hint_no_extra))
        }
        android.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.company_event_info_title, event.title))
            .setMessage(body)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

}
