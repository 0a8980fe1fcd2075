/*
 * Shows appointments, absences, holidays and company events on a screen, drawing them from a local
 * cache and refreshing them over the network in the background. The four in-memory lists are
 * written on the UI thread, while network and cache reads run on a single-thread executor and post
 * their results back with runOnUiThread. A generation counter lets only the newest refresh
 * overwrite those lists. Tapping an appointment offers navigation or extra data, but while
 * sub-panel 5 is active, taps go to the past-appointment actions instead.
 */
package de.valrenia.montageablage

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.comparisons.compareBy

class MainActivity : AppCompatActivity() {

    private lateinit var txtApptStatus: TextView
    private lateinit var appointmentAdapter: AppointmentAdapter
    private lateinit var homeAdapter: HomeJobAdapter
    /**
     * These four lists are always replaced whole (clear, then addAll) and never merged, so
     * repeated refreshes cannot pile up duplicates.
     */
    private val appointmentAllCached = mutableListOf<NetDateAppointmentMapper.Appointment>()
    private val absenceAllCached = mutableListOf<NetDateAbsenceMapper.Absence>()
    private val holidayAllCached = mutableListOf<NetDateAbsenceMapper.Holiday>()
    private val companyEventAllCached = mutableListOf<NetDateAbsenceMapper.CompanyEvent>()
    /**
     * A value of 5 sends appointment taps to the past-appointment actions, and after a refresh it
     * forces past data to reload. A value of 0 makes a finished refresh notify the appointment
     * adapter.
     */
    private var appointmentsSubPanel = 0

    private var netDateSyncRunning = false
    /**
     * Each refresh increments this and keeps its own copy; a background result is applied only if
     * that copy still equals this field when the result arrives.
     */
    private var appointmentRefreshGen = 0
    private var appointmentPastLoaded = false
    private var sessionPastFetched = false
    /**
     * Because the executor has one thread, background loads run one at a time in the order they
     * were submitted.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The checks run in order: past panel first, then extra data already stored locally, and a
     * network load only when sync is configured.
     */
    private fun openZusatzdatenForAppointmentTile(appt: NetDateAppointmentMapper.Appointment) {
        if (appointmentsSubPanel == 5) {
            showPastAppointmentActions(appt)
            return
        }
        if (TodayZusatzdatenStore.findForAppointment(this, appt) != null) {
            showZusatzdatenForAppointment(appt)
            return
        }
        if (!NetDateAppointmentSync.isConfigured(this)) {
            toast(getString(R.string.zusatzdaten_empty))
            return
        }
        txtApptStatus.text = getString(R.string.appt_status_loading)
        ioExecutor.execute {
            val hit = NetDateAppointmentSync.loadZusatzEntryForAppointment(this, appt)
            runOnUiThread {
                // Returning here keeps a late result from updating views or opening a dialog on an
                // activity that is finishing.
                if (isFinishing) return@runOnUiThread
                updateAppointmentStatusLine()
                if (::appointmentAdapter.isInitialized) {
                    appointmentAdapter.notifyDataSetChanged()
                }
                if (hit != null) {
                    val lines = TodayZusatzdatenStore.formatDisplayLines(hit)
                    ZusatzdatenDialog.show(this, getString(R.string.job_menu_zusatzdaten) + " – " + appt.displayTitle, lines)
                } else {
                    toast(getString(R.string.zusatzdaten_empty))
                }
            }
        }
    }

    private fun showAppointmentMenu(appt: NetDateAppointmentMapper.Appointment) {
        if (appointmentsSubPanel == 5) {
            showPastAppointmentActions(appt)
            return
        }
        val items = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        // Labels and actions are appended together, so the dialog's `which` index always picks the
        // action that matches the tapped label.
        fun add(label: String, action: () -> Unit) {
            items += label
            actions += action
        }

        add(getString(R.string.appt_menu_navigate)) { openAppointmentNavigation(appt) }
        add(getString(R.string.appt_menu_zusatzdaten)) { openZusatzdatenForAppointmentTile(appt) }

        val title = appt.displayTitle.ifBlank { getString(R.string.appt_menu_title) }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openAppointmentNavigation(appt: NetDateAppointmentMapper.Appointment) {
        if (!appt.hasMapNavigation()) {
            toast(getString(R.string.appt_menu_navigate_missing))
            return
        }
        val lat = appt.mapLat!!
        val lng = appt.mapLon!!
        val label = Uri.encode(appt.displayTitle.ifBlank { "Ziel" })
        // For example, lat 52.5 and lng 13.4 give google.navigation:q=52.5,13.4. The geo URI adds
        // the encoded title as a label, or "Ziel" when the title is blank.
        val navUri = Uri.parse("google.navigation:q=$lat,$lng")
        val geoUri = Uri.parse("geo:$lat,$lng?q=$lat,$lng($label)")
        // The navigation URI is tried first and the geo URI second. Any exception from
        // startActivity moves on to the next URI, and the toast appears only if both fail.
        for (uri in listOf(navUri, geoUri)) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                return
            } catch (_: Exception) {
            }
        }
        toast(getString(R.string.appt_nav_failed))
    }

    /**
     * This reads the store again itself, so callers don't need to have looked up the entry first.
     */
    private fun showZusatzdatenForAppointment(appt: NetDateAppointmentMapper.Appointment) {
        val entry = TodayZusatzdatenStore.findForAppointment(this, appt)
        if (entry == null) {
            toast(getString(R.string.zusatzdaten_empty))
            return
        }
        val lines = TodayZusatzdatenStore.formatDisplayLines(entry)
        ZusatzdatenDialog.show(
            this,
            getString(R.string.job_menu_zusatzdaten) + " – " + appt.displayTitle,
            lines
        )
    }

    private fun hydrateAppointmentUiFromCache() {
        // Entries are sorted by terminDatum, and entries with the same date are then ordered by
        // uhrzeitStart.
        val cached = NetDateAppointmentSync.loadCachedAppointments(this)
            .sortedWith(compareBy({ it.terminDatum }, { it.uhrzeitStart }))
        appointmentAllCached.clear()
        appointmentAllCached.addAll(cached)
        absenceAllCached.clear()
        absenceAllCached.addAll(NetDateAppointmentSync.loadCachedAbsences(this))
        holidayAllCached.clear()
        holidayAllCached.addAll(NetDateAppointmentSync.loadCachedHolidays(this))
        companyEventAllCached.clear()
        companyEventAllCached.addAll(NetDateAppointmentSync.loadCachedCompanyEvents(this))
        // The lists are filled even before the adapter exists; only the spinner, filter and status
        // updates wait for it.
        if (::appointmentAdapter.isInitialized) {
            rebuildApptFilterSpinners()
            applyAppointmentsFilter()
            updateAppointmentStatusLine()
        }
    }

    private fun refreshAppointments() {
        val gen = ++appointmentRefreshGen
        hydrateAppointmentUiFromCache()

        if (!NetDateAppointmentSync.isConfigured(this)) {
            txtApptStatus.text = getString(R.string.appt_need_login)
            return
        }

        val today = NetDateAppointmentMapper.todayIso()
        // Only the first ten characters of the trimmed date are compared, so a date that carries a
        // time suffix still counts as today.
        val hasToday = appointmentAllCached.any { it.terminDatum.trim().take(10) == today }
        val lastSync = FolderPrefs.getLastAppointmentSyncAt(this)
        // The cache counts as fresh for 10 × 60 × 1000 = 600000 ms after the last sync. A stored
        // value of 0 means no sync has happened, so the cache is never fresh then.
        val cacheFresh = lastSync > 0L && (System.currentTimeMillis() - lastSync) < 10 * 60 * 1000L

        // The network is skipped while a sync is already running, or when today's appointments are
        // cached and fresh. The status line is still refreshed in that case.
        if (netDateSyncRunning || (hasToday && cacheFresh)) {
            updateAppointmentStatusLine()
            return
        }

        if (!hasToday) {
            txtApptStatus.text = getString(R.string.appt_status_loading)
        } else {
            updateAppointmentStatusLine()
        }

        ioExecutor.execute {
            val outcome = NetDateAppointmentSync.refreshUpcomingOnly(this)
            // If the refresh fails, the list already in memory is kept, so a network error does
            // not blank the screen.
            val list = if (outcome.success) {
                NetDateAppointmentSync.loadCachedAppointments(this)
            } else {
                appointmentAllCached.toList()
            }.sortedWith(compareBy({ it.terminDatum }, { it.uhrzeitStart }))
            val absences = NetDateAppointmentSync.loadCachedAbsences(this)
            val holidays = NetDateAppointmentSync.loadCachedHolidays(this)
            val companyEvents = NetDateAppointmentSync.loadCachedCompanyEvents(this)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // A newer refresh has started; drop this stale result.
                if (gen != appointmentRefreshGen) return@runOnUiThread
                appointmentAllCached.clear()
                appointmentAllCached.addAll(list)
                absenceAllCached.clear()
                absenceAllCached.addAll(absences)
                holidayAllCached.clear()
                holidayAllCached.addAll(holidays)
                companyEventAllCached.clear()
                companyEventAllCached.addAll(companyEvents)
                rebuildApptFilterSpinners()
                applyAppointmentsFilter()
                offerNewCompanyEventsNotice()
                // These flags are cleared after every refresh, whether it succeeded or not. When
                // panel 5 is showing, past appointments are reloaded right away with force.
                appointmentPastLoaded = false
                sessionPastFetched = false
                if (appointmentsSubPanel == 5) {
                    ensurePastAppointmentsLoaded(force = true)
                }
                // An error appears only when the refresh failed and nothing is left to show. Auth
                // errors go to session-expired handling, and any other error is shown in the
                // status line, with "?" when no message is given.
                if (!outcome.success && list.isEmpty()) {
                    if (isApiAuthError(outcome.error)) {
                        handleSessionExpired()
                    } else {
                        txtApptStatus.text = getString(R.string.appt_status_error, outcome.error ?: "?")
                    }
                } else {
                    updateAppointmentStatusLine()
                }
                if (appointmentsSubPanel == 0) {
                    if (::appointmentAdapter.isInitialized) {
                        appointmentAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
