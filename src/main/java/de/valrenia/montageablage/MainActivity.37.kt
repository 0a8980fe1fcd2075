/*
 * Drives the appointments screen's live state. It finds which of today's open appointments is
 * running or comes next, turns their date and time strings into epoch milliseconds, formats a
 * countdown and a colored status line, and runs the appointment sync off the main thread. Every
 * time lookup reads termineListItems and keeps only undone Appt entries, and
 * appointmentDateTimeMillis is the one parser all countdown paths share. A sync is guarded by
 * netDateSyncRunning, fills the UI from cache first, then does its work on ioExecutor and hands
 * the outcome back to the UI thread. A dialog also lists company events whose ids are not yet in
 * the stored seen set.
 */
package de.valrenia.montageablage

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// This file is one part of the MainActivity class. It holds the appointment countdown and
// status-line logic, the pull-to-refresh stop handling, the company-event notice and the
// background appointment sync. Members used here but declared in other parts:
//   private val apptCountdownRunnable: Runnable
//   private fun openTermineFromHub(): Boolean
//   private fun refreshHubTodaySummary()
//   private fun refreshHome()
//   private fun hydrateAppointmentUiFromCache()
//   private fun activeCompanyEvents(): List<NetDateAbsenceMapper.CompanyEvent>
//   private fun applyCompanyEventBadge()
//   private fun finishNetDateAppointmentSync(outcome: NetDateAppointmentSync.SyncOutcome, showToast: Boolean, writeAblageFolders: Boolean)
//   private fun isOnWifi(): Boolean
//   private fun toast(msg: String)
//   private fun onCompanyEventsNoticeOk(di: DialogInterface, i: Int)
class MainActivity : AppCompatActivity() {

    private lateinit var panelHome: View
    private lateinit var panelAppointments: View
    private lateinit var txtApptStatus: TextView
    private lateinit var swipeHome: SwipeRefreshLayout
    private lateinit var swipeAppointments: SwipeRefreshLayout

    /**
     * Shared by the countdown and status logic; it mixes Appt and Abs entries, so lookups cast
     * with as? and drop everything else.
     */
    private val termineListItems = mutableListOf<TermineListItem>()
    /**
     * Bound to the main looper, so the countdown runnable it posts runs on the UI thread and may
     * touch views.
     */
    private val apptCountdownHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so background sync jobs run one at a time in submission order.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Read and set on the main thread here; while true, further sync requests return without
     * starting work.
     */
    private var netDateSyncRunning = false
    /**
     * Selects the appointments view: 0 enables the next-appointment lookup, 3 and 4 get their own
     * status text, and any other value uses the cached-count text.
     */
    private var appointmentsSubPanel: Int = 0
    private var teamsLiveNowTime: String = ""

    /**
     * The badge is refreshed even when no dialog follows. The dialog only appears for events whose
     * id is missing from the seen set; with seven new events, the first five are listed and a line
     * with an ellipsis is appended.
     */
    private fun offerNewCompanyEventsNotice() {
        applyCompanyEventBadge()
        val events = activeCompanyEvents()
        if (events.isEmpty()) return
        val seenIds = FolderPrefs.getSeenCompanyEventIds(this)
        val newEvents = events.filter { event ->
            !seenIds.contains(event.id)
        }
        if (newEvents.isEmpty()) return
        val preview = newEvents.take(5).joinToString("\n") { event ->
            val time = event.timeLabel().ifBlank { "ganztägig" }
            "• ${event.dateLabelDe()} $time – ${event.title}"
        }
        val more = if (newEvents.size > 5) "\n…" else ""
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.company_event_new_title))
            .setMessage(getString(R.string.company_event_new_body, preview + more))
            .setPositiveButton(R.string.company_event_new_ok) { dialog, which ->
                onCompanyEventsNoticeOk(dialog, which)
            }
            .setNeutralButton(R.string.nav_appointments) { _, _ ->
                openTermineFromHub()
            }
            .show()
    }

    private fun updateAppointmentCountdownTicker() {
        // Removing any pending post first keeps at most one tick chain alive, so repeated calls
        // never stack duplicate ticks, and every early return below leaves the ticker stopped.
        apptCountdownHandler.removeCallbacks(apptCountdownRunnable)
        // Lets this run before the views are bound.
        if (!::panelAppointments.isInitialized) return
        if (panelAppointments.visibility != View.VISIBLE) return
        // Only sub-panels 0 and 3 show a live countdown.
        if (appointmentsSubPanel != 0 &&
            appointmentsSubPanel != 3
        ) {
            return
        }
        apptCountdownHandler.post(apptCountdownRunnable)
    }

    /**
     * Returns null outside sub-panel 0. A running appointment wins over a future one, and
     * firstOrNull takes the first match in list order rather than the earliest start. Entries
     * whose start cannot be parsed are skipped.
     */
    private fun nextTodayAppointmentId(): Int? {
        if (appointmentsSubPanel != 0) return null
        val now = System.currentTimeMillis()
        val appointments = termineListItems
            .mapNotNull { (it as? TermineListItem.Appt)?.appointment }
            .filter { !it.isDone }
        // Appointments without an end time count as one hour long.
        val current = appointments.firstOrNull { appt ->
            val start = appointmentStartMillis(appt) ?: return@firstOrNull false
            val end = appointmentEndMillis(appt) ?: (start + 3600_000L)
            start <= now && now < end
        }
        if (current != null) return current.id
        val upcoming = appointments.firstOrNull { appt ->
            val start = appointmentStartMillis(appt) ?: return@firstOrNull false
            start > now
        }
        return upcoming?.id
    }

    private fun nextTodayCountdownUrgent(): Boolean {
        // Looks the appointment up again by id and returns false when none is found or its start
        // cannot be parsed.
        val id = nextTodayAppointmentId() ?: return false
        val appt = termineListItems.mapNotNull { (it as? TermineListItem.Appt)?.appointment }
            .firstOrNull { it.id == id } ?: return false
        val start = appointmentStartMillis(appt) ?: return false
        // Urgent when the start is at most five minutes away.
        val diff = start - System.currentTimeMillis()
        // The lower bound of 1 excludes appointments that have already started. A start four
        // minutes away gives 240000, which is urgent, while ten minutes gives 600000, which is
        // not.
        return diff in 1L..300_000L
    }

    private fun appointmentStartMillis(appt: NetDateAppointmentMapper.Appointment): Long? =
        appointmentDateTimeMillis(appt.terminDatum, appt.uhrzeitStart)

    private fun appointmentEndMillis(appt: NetDateAppointmentMapper.Appointment): Long? =
        appointmentDateTimeMillis(appt.terminDatum, appt.uhrzeitEnde)

    /**
     * Joins the first ten characters of the date with a time normalized to HH:mm:ss. For example,
     * "08:30" becomes "08:30:00" and "08:30:15.000" is cut to "08:30:15". A four-character time
     * such as "8:30" returns null.
     */
    private fun appointmentDateTimeMillis(dateIso: String, timeRaw: String): Long? {
        val date = dateIso.trim().take(10)
        val time = timeRaw.trim()
        if (date.length < 10 || time.isEmpty()) return null
        val timeNorm = when {
            time.length >= 8 -> time.take(8)
            time.length >= 5 -> "${time.take(5)}:00"
            else -> return null
        }
        return try {
            // SimpleDateFormat uses the device's default time zone, so the resulting millis are
            // local time; any parse failure is caught and becomes null.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY)
                .parse("$date $timeNorm")?.time
        } catch (e: Exception) {
            null
        }
    }

    /**
     * "08:30:00" gives "08:30", a blank value gives "–", and other short values are returned
     * unchanged.
     */
    private fun formatAppointmentStartTime(appt: NetDateAppointmentMapper.Appointment): String {
        val time = appt.uhrzeitStart.trim()
        return if (time.length >= 5) time.take(5) else time.ifBlank { "–" }
    }

    private fun formatAppointmentCountdown(appt: NetDateAppointmentMapper.Appointment): String {
        val now = System.currentTimeMillis()
        // An unparsable start falls back to the plain start time instead of a countdown.
        val start = appointmentStartMillis(appt) ?: return formatAppointmentStartTime(appt)
        val end = appointmentEndMillis(appt) ?: (start + 3600_000L)
        return when {
            start <= now && now < end -> getString(R.string.appt_countdown_running)
            // The running case is checked first, so this branch only covers appointments whose end
            // has passed.
            now >= end -> getString(R.string.appt_countdown_now)
            else -> {
                // Adding 59999 rounds up to whole minutes: 90 seconds left gives 149999 / 60000 =
                // 2. 125 minutes left is shown as 2 hours and 5 minutes.
                val minutesLeft = ((start - now + 59_999L) / 60_000L).toInt().coerceAtLeast(0)
                when {
                    minutesLeft <= 0 -> getString(R.string.appt_countdown_under_minute)
                    minutesLeft < 60 -> getString(R.string.appt_countdown_minutes, minutesLeft)
                    else -> getString(
                        R.string.appt_countdown_hours_minutes,
                        minutesLeft / 60,
                        minutesLeft % 60
                    )
                }
            }
        }
    }

    /**
     * The text is chosen by sub-panel and the color by connectivity alone, accent when online and
     * warn when offline.
     */
    private fun updateAppointmentStatusLine() {
        val synced = FolderPrefs.getLastAppointmentSyncAt(this)
        val syncLabel = NetworkStatus.formatSyncLabel(synced)
        val online = NetworkStatus.isOnline(this)
        when (appointmentsSubPanel) {
            3 -> {
                // Prefers the stored live time and falls back to the current clock when it is
                // blank.
                val timeLabel = teamsLiveNowTime.ifBlank {
                    SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date())
                }
                txtApptStatus.text = getString(
                    if (online) R.string.appt_status_now else R.string.appt_status_now_offline,
                    timeLabel,
                    termineListItems.size
                )
            }
            4 -> {
                // Only Abs entries are counted here, so appointments never add to this figure.
                val approved = termineListItems.count { it is TermineListItem.Abs }
                txtApptStatus.text = getString(
                    if (online) R.string.appt_status_my_vacation
                    else R.string.appt_status_my_vacation_offline,
                    syncLabel,
                    approved
                )
            }
            else -> {
                txtApptStatus.text = if (online) {
                    getString(
                        R.string.appt_status_cached,
                        syncLabel,
                        termineListItems.size
                    )
                } else {
                    getString(
                        R.string.appt_status_cached_offline,
                        syncLabel,
                        termineListItems.size
                    )
                }
            }
        }
        txtApptStatus.setTextColor(
            ContextCompat.getColor(
                this,
                if (online) R.color.nd_accent else R.color.nd_warn
            )
        )
    }

    /**
     * The isInitialized checks let this be called before the layouts are bound.
     */
    private fun stopAppointmentPullRefresh() {
        if (::swipeHome.isInitialized) swipeHome.isRefreshing = false
        if (::swipeAppointments.isInitialized) swipeAppointments.isRefreshing = false
    }

    /**
     * The guards run in a fixed order: not configured, then Wi-Fi-only while off Wi-Fi, then
     * already running. Each one stops a pull-to-refresh spinner so it does not keep spinning, and
     * only the Wi-Fi skip shows a toast.
     */
    private fun runNetDateAppointmentSync(
        showToast: Boolean,
        fromPullRefresh: Boolean = false,
        writeAblageFolders: Boolean = true
    ) {
        if (!NetDateAppointmentSync.isConfigured(this)) {
            if (fromPullRefresh) stopAppointmentPullRefresh()
            return
        }
        if (FolderPrefs.isWifiSyncOnly(this) && !isOnWifi()) {
            if (fromPullRefresh) stopAppointmentPullRefresh()
            if (showToast) toast(getString(R.string.account_wifi_sync_skipped))
            return
        }
        if (netDateSyncRunning) {
            if (fromPullRefresh) stopAppointmentPullRefresh()
            return
        }
        netDateSyncRunning = true
        // The cached data is shown right away, before any network work starts.
        hydrateAppointmentUiFromCache()
        refreshHubTodaySummary()
        ioExecutor.execute {
            // This runs on the background thread; the UI refresh is posted only when applying
            // cached folders reports true.
            if (writeAblageFolders && NetDateAppointmentSync.applyCachedTodayFolders(this)) {
                runOnUiThread {
                    // Skips view updates once the activity is finishing.
                    if (isFinishing) return@runOnUiThread
                    // The home panel is rebuilt only while it is visible; the hub summary is
                    // always refreshed.
                    if (panelHome.visibility == View.VISIBLE) refreshHome()
                    refreshHubTodaySummary()
                }
            }
            val outcome = NetDateAppointmentSync.syncTodayAndUpcoming(this, writeAblageFolders)
            // The outcome is computed off the main thread and then handled on the UI thread.
            runOnUiThread { finishNetDateAppointmentSync(outcome, showToast, writeAblageFolders) }
        }
    }

}
