package de.valrenia.montageablage

import android.Manifest
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.widget.NestedScrollView
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import de.valrenia.montageablage.NetDateAppointmentMapper.Appointment
import java.io.File
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlin.comparisons.compareBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        private const val PAST_APPOINTMENT_DAYS = 14
        /**
         * Panel, section, settings and tab ids each start again at 0, so PANEL_CALENDAR and
         * SECTION_CALLER are both 2; a stored id must only be compared with constants of its own
         * group.
         */
        const val PANEL_HOME = 0
        const val PANEL_APPOINTMENTS = 1
        const val PANEL_CALENDAR = 2
        const val PANEL_EXPLORER = 3
        const val PANEL_APP = 4
        const val PANEL_SEARCH = 5
        const val SECTION_ABLAGE = 0
        const val SECTION_APPOINTMENTS = 1
        const val SECTION_CALLER = 2
        const val SECTION_ABLAGE_SETTINGS = 3
        const val SECTION_WOCHENPLANUNG = 4
        const val SECTION_HUB = 5
        const val SECTION_INBOX = 6
        const val SECTION_KFZ = 7
        const val SECTION_TECHNIK = 8
        const val SECTION_INVENTAR = 9
        const val SECTION_JNWT_MENU = 10
        const val SECTION_INVENTAR_HUB = 11
        /**
         * Held in settingsSubPanel; the nearby-PC scan keeps running only while this equals
         * SETTINGS_DOKU and currentSection equals SECTION_ABLAGE_SETTINGS.
         */
        const val SETTINGS_HUB = 0
        const val SETTINGS_DOKU = 1
        const val SETTINGS_SYNC = 2
        const val SETTINGS_CALLER = 3
        const val SETTINGS_APP = 4
        /**
         * These request codes differ from one another, so a result can be matched to the request
         * that caused it; a new code must not reuse one of these values.
         */
        const val REQ_NOTIFICATIONS = 9911
        const val REQ_CALL_LOG = 9921

        /**
         * Distinct codes let permission results be told apart.
         */
        private const val REQ_ANSWER_CALLS = 9922
        const val INBOX_FILTER_ALL = 0
        const val INBOX_FILTER_UNREAD = 1
        const val INBOX_FILTER_KFZ = 2
        /**
         * Values for appointmentsSubPanel, which are not in tab order: APPT_NOW is 3 although it
         * is handled first in the countdown runnable, and only APPT_NOW and APPT_TODAY keep that
         * runnable rescheduling.
         */
        const val APPT_TODAY = 0
        const val APPT_FUTURE = 1
        const val APPT_CALENDAR = 2
        const val APPT_NOW = 3
        const val APPT_MY_VACATION = 4
        const val APPT_PAST = 5
        const val CALLER_TAB_SETTINGS = 0
        const val CALLER_TAB_LOG = 1
        /**
         * Values for navArea; lastChromeArea starts at -1, which matches none of them.
         */
        const val AREA_HUB = 0
        const val AREA_JNWT = 1
        const val AREA_PROJEKT = 2
        /**
         * Intent action strings carry the package name as prefix, the usual way to keep custom
         * actions from clashing with other apps' actions.
         */
        const val ACTION_INVENTORY_SCAN = "de.valrenia.montageablage.INVENTORY_SCAN"
        const val ACTION_INVENTORY_SEARCH = "de.valrenia.montageablage.INVENTORY_SEARCH"
        /**
         * Request code that identifies the notification permission result.
         */
        private const val REQ_NOTIFICATION_POST = 9911
        private const val SECTION_DRAWER = 5
        private const val SECTION_SETTINGS = 2

        private const val SETTINGS_SUB_CALLER = 3

        private const val CALLER_SUB_SETTINGS = 0
        private const val CALLER_SUB_CALL_LOG = 1

        /**
         * These values are tab tags, not positions: PAST (5) is the second non-office tab, and
         * VACATION (4) is the last.
         */
        private const val APPOINTMENTS_TODAY = 0
        private const val APPOINTMENTS_LIST = 1
        private const val APPOINTMENTS_CALENDAR = 2
        private const val APPOINTMENTS_DETAIL = 3
        private const val APPOINTMENTS_PAST = 5
        private const val APPOINTMENTS_VACATION = 4
        private const val REQ_READ_CALL_LOG = 9921
        private const val AREA_WOCHENPLANUNG = 2

        /** Tabs */
        private const val TAB_ANSTEHEND = 0
        private const val TAB_WOCHENPLANUNG = 4

        const val KFZ_FILTER_ALL = 0

        const val KFZ_FILTER_VEHICLES = 1

        const val KFZ_FILTER_TRAILERS = 2

        const val KFZ_FILTER_WARNINGS = 3

        const val TECHNIK_FILTER_ALL = 0

        const val TECHNIK_FILTER_SPLICE = 1

        const val TECHNIK_FILTER_MEASURE = 2

        const val TECHNIK_FILTER_BLOW = 3

        const val TECHNIK_FILTER_OTHER = 4

        /**
         * This value is passed to showMainSection when the Meine Technik button is pressed.
         */
        const val SEGMENT_MYTECHNIK = 8
        /**
         * Performs blocking network I/O and must run off the main thread. Android rejects network
         * access on the main thread with an exception, which the catch below would turn into the
         * failure toast.
         */
        private fun loadFullscreenPhoto(
            url: String,
            activity: MainActivity,
            dialog: AlertDialog,
            view: ImageView,
        ) {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    // Connect and read each time out after 10 seconds; a timeout is caught like
                    // any other failure.
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    instanceFollowRedirects = true
                }
                // decodeStream returns null for data it cannot decode; the image then stays
                // unchanged and no toast is shown.
                val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                conn.disconnect()
                activity.runOnUiThread {
                    // Checking isShowing keeps a result that arrives late from touching a
                    // dismissed dialog.
                    if (dialog.isShowing && bmp != null) {
                        view.setImageBitmap(bmp)
                    }
                }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    if (dialog.isShowing) {
                        activity.toast(activity.getString(R.string.inventar_photo_fail))
                    }
                }
            }
        }

        /** Ersetzt ein Gerät an gleicher Position, falls es in der Liste vorkommt. */
        private fun MutableList<NetDateApiClient.ApiEquipment>.bumpEquipment(eq: NetDateApiClient.ApiEquipment) {
            // Only the first entry with a matching id is replaced, so the list size never changes.
            val idx = indexOfFirst { it.id == eq.id }
            if (idx >= 0) set(idx, eq)
        }
        // Applies a finished home refresh unless the activity is finishing or a newer refresh has started.
        private fun refreshHomeResult(
            activity: MainActivity,
            gen: Int,
            jobs: List<JobItem>,
            cloudStatuses: Map<String, NextcloudDokuSync.FolderCloudStatus>,
            totalJobs: Int,
            openJobs: Int,
            syncedJobs: Int,
            jobTotals: NextcloudDokuSync.Totals?,
            anyArchiveToday: Boolean,
            maxArchiveDays: Int,
        ) {
            // Each guard returns without touching the UI, which leaves the previous home display
            // in place.
            if (activity.isFinishing) return
            if (gen != activity.homeRefreshGen) return
            if (!activity::homeAdapter.isInitialized) return
            val adapter = activity.homeAdapter
            // The field is a val, so the contents are replaced in place.
            activity.homeJobs.clear()
            activity.homeJobs.addAll(jobs)
            activity.homeCloudStatusByUri.clear()
            activity.homeCloudStatusByUri.putAll(cloudStatuses)
            adapter.notifyDataSetChanged()
            activity.applyHomeEmpty(activity.homeJobs.isEmpty())
            val lines = mutableListOf<String>()
            // Example: synced 3, total 5, open 2 produces home_progress for 3 of 5 followed by
            // home_progress_open for 2; with open 0 only the first part is used.
            if (totalJobs > 0) {
                val progress = if (openJobs > 0) {
                    activity.getString(R.string.home_progress, syncedJobs, totalJobs) +
                        activity.getString(R.string.home_progress_open, openJobs)
                } else {
                    activity.getString(R.string.home_progress, syncedJobs, totalJobs)
                }
                if (progress.isNotEmpty()) lines += progress
            }
            jobTotals?.let {
                // The cloud summary line is added only when synced plus open is positive; totals
                // of 0 and 0 add nothing.
                if (it.synced + it.open > 0) {
                    lines += activity.getString(
                        R.string.cloud_status_summary,
                        it.synced,
                        it.open,
                    )
                }
            }
            // An empty list of lines clears the text.
            activity.txtHomeProgress.text = lines.joinToString("\n")
            // The warn colour is used if either count has open items. For example, openJobs 0 with
            // jobTotals.open 1 still gives warn, and a null jobTotals counts as 0.
            activity.txtHomeProgress.setTextColor(
                ContextCompat.getColor(
                    activity,
                    if (openJobs > 0 || (jobTotals?.open ?: 0) > 0) R.color.nd_warn
                    else R.color.nd_accent,
                ),
            )
            // Archiving today together with days above 0 gives the mixed hint, each condition
            // alone gives its own hint, and with neither the hint is hidden.
            val archiveHint = when {
                anyArchiveToday && maxArchiveDays > 0 ->
                    activity.getString(R.string.home_archive_hint_mixed, maxArchiveDays)
                anyArchiveToday ->
                    activity.getString(R.string.home_archive_hint_today)
                maxArchiveDays > 0 ->
                    activity.getString(R.string.home_archive_hint_days, maxArchiveDays)
                else -> null
            }
            if (archiveHint != null) {
                activity.txtHomeArchiveHint.text = archiveHint
                activity.txtHomeArchiveHint.visibility = View.VISIBLE
                // The listener is replaced on every applied refresh, so only one stays attached.
                activity.txtHomeArchiveHint.setOnClickListener {
                    activity.confirmArchiveDays()
                }
            } else {
                activity.txtHomeArchiveHint.visibility = View.GONE
                // The listener is cleared so that the hidden hint holds no click action.
                activity.txtHomeArchiveHint.setOnClickListener(null)
            }
        }
        /**
         * Compared against appointmentsSubPanel: when a successful sync finishes while this
         * sub-panel is shown, past appointments are fetched again at once.
         */
        const val APPT_SUB_PAST = 5
        /** Mindestabstand zwischen Fortschritts-Updates der Oberfläche beim Hochladen. */
        private const val PROGRESS_UI_MIN_INTERVAL_MS = 120L
        /**
         * Request codes passed to requestPermissions, so the results for notification and
         * answer-calls requests can be told apart.
         */
        private const val REQ_NOTIF_CALLER_ID = 9911
        private const val REQ_ANSWER_PHONE_CALLS = 9922
        // Keeps digits only and at most eight of them: "12 34-56" becomes "123456", and a 10-digit
        // paste keeps its first 8.
        fun showApi2faDialogDigitsOnly(raw: String): String =
            raw.filter { it.isDigit() }.take(8)

        /** Submits the 2FA code of an open dialog; Api2faCodeWatcher passes the values in this order. */
        fun showApi2faDialogSubmitCode(
            edtCode: TextInputEditText,
            activity: MainActivity,
            base: String,
            pendingToken: String,
            deviceName: String,
            username: String,
            dialog: AlertDialog,
        ) = activity.submitCode(edtCode, base, pendingToken, username, deviceName, dialog)
        /** Startzeit des zum Job passenden Termins als "HH:MM"; ohne Treffer "99:99" (ByAppointmentTimeKey vergleicht damit). */
        fun sortJobsByAppointmentTimeKey(dayAppts: List<*>, activity: MainActivity, job: JobItem): String {
            val dayAppointments = dayAppts.filterIsInstance<NetDateAppointmentMapper.Appointment>()
            // Job and appointment values pass through the same normalisation, so their keys can be
            // compared directly.
            fun norm(s: String): String = FolderHelper.sanitizeFolderName(s).lowercase(Locale.GERMANY)

            // Teil nach dem ersten '-' (z. B. Gebiet-Straße -> Straße).
            fun streetPart(s: String): String {
                var n = norm(s)
                val dash = n.indexOf('-')
                // The check is dash > 0, so a value that starts with a dash keeps its full text.
                if (dash > 0) {
                    n = n.substring(dash + 1).trim()
                }
                return n
            }

            fun jobKeys(job: JobItem): Set<String> {
                // Each source adds its whole normalised value and, separately, the part after the
                // first dash.
                val set = LinkedHashSet<String>()
                fun add(s: String?) {
                    val n = norm(s ?: "")
                    if (n.isNotEmpty()) {
                        set.add(n)
                        val street = streetPart(n)
                        if (street.isNotEmpty()) {
                            set.add(street)
                        }
                    }
                }
                add(job.meta?.workName)
                add(job.meta?.streetLabel)
                add(job.title)
                // A failing document name lookup only leaves that key out.
                try {
                    add(DocumentFile.fromSingleUri(activity, job.uri)?.name)
                } catch (_: Exception) {
                }
                return set
            }

            fun apptKeys(appointment: NetDateAppointmentMapper.Appointment): Set<String> {
                val set = LinkedHashSet<String>()
                fun add(s: String?) {
                    val n = norm(s ?: "")
                    if (n.isNotEmpty()) {
                        set.add(n)
                        val street = streetPart(n)
                        if (street.isNotEmpty()) {
                            set.add(street)
                        }
                    }
                }
                add(NetDateAppointmentMapper.folderWorkNameForCache(appointment.raw))
                add(appointment.displayTitle)
                add(appointment.address.split(',').firstOrNull())
                // The combined area-title form lets a job named in that pattern match this
                // appointment.
                add(appointment.anschlussgebiet + "-" + appointment.displayTitle)
                return set
            }
            val keys = jobKeys(job)
            // The first appointment that shares any key wins; the key sets are rebuilt each time
            // the comparator calls timeKey.
            val appt = dayAppointments.firstOrNull { appointment -> apptKeys(appointment).any { it in keys } }
            val raw = appt?.uhrzeitStart?.trim()?.take(5) ?: ""
            // "7:30" is padded to "07:30" so text order equals time order; jobs without a match
            // get "99:99" and sort last, with ties broken by title.
            return if (raw.matches(Regex("^\\d{1,2}:\\d{2}$"))) raw.padStart(5, '0') else "99:99"
        }
        /** Applies a finished PC sync on the UI thread; PcSyncProgressRunnable passes the values in this order. */
        fun runPcSyncWithProgressLambda705(
            activity: MainActivity,
            dialog: AlertDialog,
            disableHomeButton: Boolean,
            result: PcAblageSync.Result,
            titleRes: Int,
            phoneArchived: Boolean,
        ) {
            if (activity.isFinishing) return
            if (dialog.isShowing) dialog.dismiss()
            if (disableHomeButton && activity::btnHomeFinishDay.isInitialized) activity.btnHomeFinishDay.isEnabled = true
            // Tagesabschluss, bei dem die Ablage auf dem Telefon archiviert wurde
            val archived = result.success &&
                titleRes == R.string.pc_sync_progress_title_day &&
                (phoneArchived || FolderPrefs.isPcSyncAutoArchiveAfterDay(activity))
            // Failures and archived runs show the raw message. A day-closing run formats
            // pc_sync_ok with result.path, falling back to the message when path is null or
            // blank. Any other run formats pc_sync_archive_ok.
            val msg = when {
                !result.success -> result.message
                archived -> result.message
                titleRes == R.string.pc_sync_progress_title_day ->
                    activity.getString(R.string.pc_sync_ok, result.path?.takeUnless { it.isBlank() } ?: result.message)
                else -> activity.getString(R.string.pc_sync_archive_ok, result.message)
            }
            activity.toast(msg)
            // The settings status gets the raw message for archived runs and the toast text
            // otherwise.
            activity.txtSettingsStatus.text = if (archived) result.message else msg
            // Home and calendar are refreshed only when the phone-side files were archived.
            if (archived) {
                activity.refreshHome()
                activity.refreshCalendar()
            }
        }
    }


    // —— Hub ——
    private lateinit var hubLoggedOutGate: View

    /**
     * This field is typed SwipeRefreshLayout rather than View. The view with id hubLoggedInContent
     * must therefore be a SwipeRefreshLayout or a subclass, or the cast at its assignment in
     * bindViews fails with ClassCastException.
     */
    private lateinit var hubLoggedInContent: SwipeRefreshLayout

    private lateinit var hubTileProjekt: View


    private lateinit var hubTileJnwt: View

    private lateinit var hubTileProjektIconBg: View

    /**
     * imgHubTileProjekt is the only ImageView among the hub fields. Its id must resolve to an
     * ImageView or a subclass of it.
     */
    private lateinit var imgHubTileProjekt: android.widget.ImageView


    private lateinit var txtHubTileProjekt: TextView

    private lateinit var txtHubTileProjektHint: TextView

    private lateinit var hubTileWp: View

    private lateinit var hubProjektLockedBox: View

    private lateinit var txtHubProjektLocked: TextView


    /**
     * True while the locked Projekt explanation box is open; each tap on a locked tile flips it,
     * and refreshHubTiles clears it once access exists.
     */
    private var hubProjektLockedExpanded = false


    /** Funktionsrundgang: aktueller Schritt (0-basiert). */
    private var projektTourStep = 0

    /**
     * Guards showProjektTour against starting a second tour while one is open; finishProjektTour
     * resets it.
     */
    private var projektTourVisible = false

    private lateinit var txtHubSyncStatus: TextView

    private lateinit var txtHubWpBanner: TextView

    private lateinit var txtAppVersion: TextView


    // —— Ablage ——
    private lateinit var tabAblage: TabLayout


    private lateinit var swipeHome: SwipeRefreshLayout


    // ─── Leerzustände (Startseite & Termine) ─────────────────────────────────

    private lateinit var listHome: ListView


    private lateinit var txtHomeEmpty: TextView


    private lateinit var boxHomeEmpty: View

    private lateinit var btnHomeEmptyAction: com.google.android.material.button.MaterialButton

    private lateinit var txtHomeArchiveHint: TextView

    /**
     * btnHomeMore is a plain ImageButton, while every other home button is a MaterialButton.
     */
    private lateinit var btnHomeMore: android.widget.ImageButton



    private lateinit var txtHomeProgress: TextView


    /**
     * The lateinit panels are used directly in hideAllPanels, so they must be assigned before it
     * is first called. The nullable panels may be absent and are skipped through safe calls.
     */
    private lateinit var panelHome: View


    // Termine-Liste — Termine + Urlaub/Krank + Feiertage + Veranstaltungen
    private lateinit var panelAppointments: View

    private lateinit var panelInventar: View


    private lateinit var panelTechnik: View


    private lateinit var panelKfz: View


    private lateinit var panelInbox: View

    private lateinit var panelWochenplanung: View


    private lateinit var panelJnwtMenu: View

    private lateinit var panelSettings: View

    private lateinit var tabAppointments: TabLayout


    private lateinit var swipeAppointments: SwipeRefreshLayout

    /**
     * apptCalendarBox and the fields after it mirror the calendar panel's month controls:
     * prev/next buttons, weekday row and a GridLayout of days. Each appointment control has its
     * own id, so the two calendars share no views.
     */
    private lateinit var apptCalendarBox: View

    private lateinit var txtApptSubtitle: TextView

    /**
     * Both appointment filter spinners are lateinit and must exist in the layout. apptFilterRow
     * below is handled differently.
     */
    private lateinit var spinnerApptFilterProject: android.widget.Spinner

    private lateinit var spinnerApptFilterTeam: android.widget.Spinner

    /**
     * apptFilterRow is the only field that is nullable and starts as null instead of being
     * lateinit. If the layout has no view with this id, findViewById returns null and the field
     * simply stays null. Every reader must use a safe call, which the lateinit fields do not need.
     */
    private var apptFilterRow: View? = null

    /**
     * While false, both filter spinner listeners return early, so selection events fired during a
     * rebuild do not write preferences.
     */
    private var apptFilterSpinnersReady = false

    /**
     * True only while rebuildAppointmentTabs removes and re-adds tabs; it is cleared before the
     * kept panel is reselected.
     */
    private var apptTabsRebuilding = false



    private lateinit var txtApptStatus: TextView

    // Termine
    private lateinit var listAppointments: ListView


    private lateinit var boxApptEmpty: View

    private lateinit var btnApptEmptyAction: com.google.android.material.button.MaterialButton


    private lateinit var txtApptEmpty: TextView

    /**
     * Holds an APPOINTMENTS_* tag, not a tab position, so it survives tab rebuilds that change
     * positions.
     */
    private var appointmentsSubPanel = APPOINTMENTS_TODAY

    /**
     * Each refresh increments this and keeps its own copy; a background result is applied only if
     * that copy still equals this field when the result arrives.
     */
    private var appointmentRefreshGen = 0


    /**
     * Both past-appointment flags are set to false after every successful sync that refills the
     * caches, so past data is loaded again on next access.
     */
    private var appointmentPastLoaded = false

    private var appointmentPastLoading = false

    /**
     * Incremented for each past load and compared in the callback to find stale replies.
     */
    private var appointmentPastLoadGen = 0

    /**
     * These collections are val, so each list object stays the same for the life of the activity
     * and only its contents change; an adapter built over one of them keeps seeing current data
     * after clear and addAll.
     */
    private val termineListItems = mutableListOf<TermineListItem>()

    /**
     * Holds the full absence set; each filter derives its rows from it without changing it.
     */
    private val absenceAllCached = mutableListOf<NetDateAbsenceMapper.Absence>()

    private val holidayAllCached = mutableListOf<NetDateAbsenceMapper.Holiday>()

    private val companyEventAllCached = mutableListOf<NetDateAbsenceMapper.CompanyEvent>()

    /**
     * Calendar.MONTH is zero-based, so January is 0 and March is stored as 2; any month name or
     * day count derived from this value must add or expect that offset.
     */
    private var apptCalDisplayYear: Int = Calendar.getInstance().get(Calendar.YEAR)

    private var apptCalDisplayMonth: Int = Calendar.getInstance().get(Calendar.MONTH)

    private lateinit var btnApptMonthPrev: com.google.android.material.button.MaterialButton

    private lateinit var btnApptMonthNext: com.google.android.material.button.MaterialButton

    private lateinit var btnApptRefresh: com.google.android.material.button.MaterialButton


    private lateinit var txtApptMonthTitle: TextView

    private lateinit var gridApptMonthDays: GridLayout

    private lateinit var rowApptWeekdays: android.widget.LinearLayout

    private lateinit var txtApptDayStatus: TextView

    /**
     * Evaluated once when the activity object is created, so this stays on the creation day until
     * code assigns another value, even if the activity lives past midnight.
     */
    private var selectedApptCalIso: String = NetDateAppointmentMapper.todayIso()

    private lateinit var explorerAdapter: ExplorerAdapter


    private lateinit var homeAdapter: HomeJobAdapter

    private lateinit var appointmentAdapter: AppointmentAdapter


    /**
     * Explorer rows currently listed; openExplorerGallery reads them in this order, so the gallery
     * shows images in list order.
     */
    private val explorerEntries: MutableList<ExplorerRow> = ArrayList<ExplorerRow>()


    /**
     * Compared by identity in HomeJobAdapter to choose which cloud status map to read.
     */
    private val homeJobs = mutableListOf<JobItem>()


    /**
     * Jobs of the calendar day on screen, sorted by appointment time; only applyCalendarDay clears
     * and refills it, and the adapter is notified right after.
     */
    private val calendarJobs = mutableListOf<JobItem>()

    /**
     * Keyed by URI string and replaced in full on every applied home refresh; LinkedHashMap keeps
     * the insertion order of the incoming statuses.
     */
    private val homeCloudStatusByUri =
        java.util.LinkedHashMap<String, NextcloudDokuSync.FolderCloudStatus>()


    /**
     * Keyed by URI string and replaced as a whole each time a day is applied.
     */
    private val calendarCloudStatusByUri = mutableMapOf<String, NextcloudDokuSync.FolderCloudStatus>()

    /** Tage mit Job-Ordner (für Kalender-Markierung). */
    private val daysWithJobs = LinkedHashSet<String>()

    /** Tage, deren Archivierung noch aussteht. */
    private val daysPendingArchive = LinkedHashSet<String>()

    private lateinit var rowWeekdays: android.widget.LinearLayout

    private lateinit var btnMonthPrev: com.google.android.material.button.MaterialButton

    private lateinit var btnMonthNext: com.google.android.material.button.MaterialButton

    private lateinit var btnCallerIdSyncServer: com.google.android.material.button.MaterialButton


    // —— Inventar ——
    private lateinit var panelInventarHub: View

    private lateinit var listInventar: ListView


    /**
     * Inventar combines a text search field, a scroll container and a ChipGroup of filters with
     * three action buttons.
     */
    private lateinit var swipeInventar: SwipeRefreshLayout

    private lateinit var btnInventarScan: com.google.android.material.button.MaterialButton

    private lateinit var btnInventarMeineTechnik: com.google.android.material.button.MaterialButton


    private lateinit var txtInventarEmpty: TextView

    private lateinit var txtInventarListTitle: TextView

    /**
     * Inventar filters are reached through this one ChipGroup. KFZ and Technik instead keep a
     * separate Chip field for each filter.
     */
    private lateinit var chipGroupInventarFilter: com.google.android.material.chip.ChipGroup

    private lateinit var scrollInventarFilter: View


    private lateinit var txtMonthTitle: TextView

    /**
     * gridMonthDays is a GridLayout, not a GridView. It has no adapter and holds its children
     * directly as views, unlike the GridView and ListView fields.
     */
    private lateinit var gridMonthDays: GridLayout


    /** Kalender: Jobs des gewählten Tages. */
    private lateinit var listCalendarJobs: ListView

    private lateinit var txtCalendarMarked: TextView


    private lateinit var txtCalendarDayStatus: TextView

    /**
     * Same zero-based month rule as apptCalDisplayMonth, kept separately so the folder calendar
     * and the appointment calendar can show different months.
     */
    private var calendarDisplayYear = Calendar.getInstance().get(Calendar.YEAR)

    private var calendarDisplayMonth = Calendar.getInstance().get(Calendar.MONTH) // 0-11

    /**
     * A YYMMDD key, the same format as the entries in the two day sets. renderMonthGrid compares
     * each cell's key with it to pick the highlighted day.
     */
    private var selectedCalendarYymmdd: String = FolderHelper.todayYymmdd()


    private lateinit var calendarAdapter: HomeJobAdapter

    /**
     * Backing list for searchAdapter; runSearch clears and refills it in place rather than
     * assigning a new list, then calls notifyDataSetChanged.
     */
    private val searchHits = mutableListOf<ArchiveHit>()

    private val searchProjectOptions = ArrayList<String?>()

    /**
     * Parallel to the spinner labels. Index 0 is null for the "all" entry, and each later index
     * holds the Anschluss name shown at the same spinner position, so a spinner position maps
     * straight to a filter value.
     */
    private val searchAnschlussOptions = mutableListOf<String?>()

    /**
     * A home result whose gen differs from this value is dropped, so an older refresh finishing
     * late cannot overwrite a newer one.
     */
    private var homeRefreshGen = 0


    // Generationszähler: veraltete asynchrone Ergebnisse werden übersprungen.
    private var calendarRefreshGen: Int = 0


    // —— Kopfleiste / Suche ——
    private lateinit var toolbar: MaterialToolbar


    private lateinit var edtMainSearch: EditText


    /**
     * Each panel field holds one container view, typed plain View, so any layout class at that id
     * is accepted. bindViews binds the first five panels at the top. panelTechnik and
     * panelInventar are bound further down, beside their own lists.
     */
    private lateinit var panelHub: View


    private lateinit var panelExplorer: View


    private lateinit var panelCalendar: View


    // Anrufliste (Caller-Tab)
    private lateinit var panelCallerLog: View


    private lateinit var panelSearch: View

    private lateinit var txtMainSearchStatus: TextView

    /**
     * Search filters are Spinner widgets, separate from the free-text field edtMainSearch.
     */
    private lateinit var spinnerSearchProject: android.widget.Spinner

    private lateinit var spinnerSearchAnschluss: android.widget.Spinner

    /**
     * Stays false while refreshSearchFilters swaps adapters and selections, so the spinner
     * listeners do not start searches during the rebuild.
     */
    private var searchFiltersReady = false

    private lateinit var listSearchHits: ListView

    private lateinit var bottomNav: com.google.android.material.bottomnavigation.BottomNavigationView

    /**
     * All three start at their hub values, so a fresh activity begins on the hub with the Ablage
     * sub-panel set to its home list.
     */
    private var ablageSubPanel: Int = PANEL_HOME


    /**
     * Starts at SECTION_DRAWER; caller tab clicks are ignored until this becomes SECTION_SETTINGS.
     */
    private var currentSection = SECTION_DRAWER

    private var navArea = AREA_HUB

    /**
     * The section fields are typed plain View. Without a cast, only generic View operations such
     * as visibility are available on them.
     */
    private lateinit var sectionAblageSettings: View

    private lateinit var sectionSettingsHub: View

    private lateinit var sectionSyncSettings: View

    private lateinit var sectionCaller: View

    private lateinit var sectionCallerAdvanced: View

    private lateinit var sectionAppMeta: View


    private lateinit var tabCaller: TabLayout

    /**
     * Both caller switches are SwitchMaterial, a compound button, so their on/off state is read
     * through isChecked.
     */
    private lateinit var switchCallerId: com.google.android.material.switchmaterial.SwitchMaterial

    private lateinit var switchCallerIdIncludeLocal: com.google.android.material.switchmaterial.SwitchMaterial

    private lateinit var btnCallerIdRole: com.google.android.material.button.MaterialButton

    private lateinit var btnCallerIdTest: com.google.android.material.button.MaterialButton

    private lateinit var btnCallerIdRebuild: com.google.android.material.button.MaterialButton

    private lateinit var btnCallerIdProjects: com.google.android.material.button.MaterialButton

    /**
     * btnCallerAdvanced and sectionCallerAdvanced are declared and bound next to each other. The
     * section is a plain View, so only generic View operations apply to it without a cast.
     */
    private lateinit var btnCallerAdvanced: com.google.android.material.button.MaterialButton

    private lateinit var txtCallerIdStatus: TextView

    /**
     * listCallHistory is the only RecyclerView in the class. Unlike the ListView fields, a
     * RecyclerView shows rows only once it has both an adapter and a layout manager, set either in
     * code or in the layout XML.
     */
    private lateinit var listCallHistory: RecyclerView

    private lateinit var btnCallLogGrant: com.google.android.material.button.MaterialButton

    private lateinit var btnCallLogRefresh: com.google.android.material.button.MaterialButton

    private lateinit var btnCallLogSettings: com.google.android.material.button.MaterialButton

    /**
     * callLogNeedPermission is typed plain View. The three call-log buttons below it are
     * MaterialButton fields bound in the same block.
     */
    private lateinit var callLogNeedPermission: View

    private lateinit var txtCallLogEmpty: TextView

    private lateinit var txtCallLogStatus: TextView

    private var showingRecents: Boolean = false

    /**
     * Created once, on the first setupCallerTabs call that finds it uninitialized;
     * refreshCallHistoryUi's grant branches call it, so setup must run first.
     */
    private lateinit var callHistoryAdapter: CallHistoryAdapter

    private lateinit var txtSettingsBase: TextView


    /**
     * Because this is lateinit, applyPcSyncPayload checks isInitialized before writing, while
     * testPcSyncConnection writes to it directly.
     */
    private lateinit var txtSettingsStatus: TextView

    /**
     * startLoginFlow, showServerUrlDialog and applySetupPayload check isInitialized first, but
     * showApiLoginDialog writes to it directly, so it must be set before that dialog opens.
     */
    private lateinit var edtApiBaseUrl: EditText

    private lateinit var txtApiLoginStatus: TextView

    /**
     * MaterialButton, ImageView, ImageButton, Spinner, LinearLayout, BottomNavigationView,
     * ChipGroup and SwitchMaterial are written with their full package names. Only View, EditText,
     * GridLayout, GridView, ListView, RecyclerView, SwipeRefreshLayout and Chip are imported.
     */
    private lateinit var btnHubLogin: com.google.android.material.button.MaterialButton


    // ===================== JNWT Inventar / KFZ / Hub =====================
    private lateinit var btnHubScanQr: com.google.android.material.button.MaterialButton

    private lateinit var btnApiLogin: com.google.android.material.button.MaterialButton

    private lateinit var btnApiLogout: com.google.android.material.button.MaterialButton

    /**
     * Settings input fields are EditText views. Their content is whatever text the widget
     * currently holds.
     */
    private lateinit var edtSettingsPrefix: EditText

    private lateinit var edtSettingsArchive: EditText


    /* ═════════════════════ Properties ═════════════════════ */

    private lateinit var appBar: android.view.View

    /**
     * Set during device login so that submitCode can fall back to it when the device name it
     * receives is blank.
     */
    private var pendingLoginDeviceName = ""


    private var pendingAppUpdate: AppUpdateChecker.RemoteRelease? = null


    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread and may touch
     * views directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())


    // Sucht wiederholt nach PCs in der Nähe, solange das Einstellungs-Unterpanel offen ist.
    private val nearbyScanRunnable = object : Runnable {
        override fun run() {
            // The check runs at each wake-up, so after the user leaves the sub-panel one pending
            // post still fires, finds the condition false and returns without reposting, which
            // ends the loop; with it open, the scan repeats about 13 times a minute.
            if (isFinishing || currentSection != SECTION_ABLAGE_SETTINGS || settingsSubPanel != SETTINGS_DOKU) return
            refreshPcSyncNearby(silent = true)
            mainHandler.postDelayed(this, 4500)
        }
    }


    /** Incremented per nearby scan so that results of outdated scans are dropped. */
    private var nearbyScanGeneration = 0


    // —— Postfach & KFZ ——
    private lateinit var listInbox: ListView

    private lateinit var txtInboxEmpty: TextView

    private lateinit var btnInboxMarkAllRead: com.google.android.material.button.MaterialButton

    private lateinit var chipInboxAll: Chip

    private lateinit var chipInboxUnread: Chip

    private lateinit var chipInboxKfz: Chip


    private lateinit var listKfz: ListView

    private lateinit var txtKfzEmpty: TextView

    /**
     * swipeInbox and listInbox form a refresh container and list pair, the same pattern used for
     * home, appointments, KFZ, Technik and Inventar. The inbox filter chips are typed Chip, a
     * checkable button, so their checked state can be read or set without a cast.
     */
    private lateinit var swipeInbox: SwipeRefreshLayout


    /**
     * The KFZ list has a refresh container, a ListView and four filter chips: all, vehicles,
     * trailers and warnings.
     */
    private lateinit var swipeKfz: SwipeRefreshLayout

    private lateinit var chipKfzAll: Chip

    private lateinit var chipKfzVehicles: Chip

    private lateinit var chipKfzTrailers: Chip


    private lateinit var chipKfzWarnings: Chip

    private lateinit var listTechnik: ListView

    private lateinit var txtTechnikEmpty: TextView


    /**
     * Technik uses the same pattern as KFZ, with five filter chips instead of four.
     */
    private lateinit var swipeTechnik: SwipeRefreshLayout

    private lateinit var chipTechnikAll: Chip

    private lateinit var chipTechnikMeasure: Chip

    private lateinit var chipTechnikSplice: Chip

    private lateinit var chipTechnikBlow: Chip

    private lateinit var chipTechnikOther: Chip

    private var inboxAllItems: MutableList<ApiInboxMessage> = mutableListOf()

    private var inboxFilterMode: Int = INBOX_FILTER_ALL


    private var inboxItems = mutableListOf<ApiInboxMessage>()


    private lateinit var inboxAdapter: BaseAdapter


    private var sessionInboxFetched = false

    /**
     * Becomes true only after a successful load, so later non-forced refreshes in this activity
     * skip the network.
     */
    private var sessionKfzFetched = false

    /**
     * Set after the first successful fetch; later non-forced refreshes reuse the current data
     * instead of hitting the network.
     */
    private var sessionTechnikFetched = false


    /**
     * Guard set by handleSessionExpired so several failing calls open only one login; it is
     * cleared in openSessionExpiredLogin when the activity is finishing or no URL is saved.
     */
    private var sessionExpiredLoginOpen = false


    /** Session-Schutz gegen mehrfachen automatischen Refresh. */
    private var sessionPastFetched = false

    private var kfzItems: MutableList<NetDateApiClient.ApiVehicle> = mutableListOf()


    // KFZ – alle geladenen Fahrzeuge (roh).
    private var kfzAllItems: MutableList<NetDateApiClient.ApiVehicle> = mutableListOf()

    /**
     * Both are keyed by an Int id, and one id can map to several reason strings; both start empty
     * rather than null.
     */
    private var kfzWarningIds: Set<Int> = emptySet()

    /**
     * A non-empty entry here replaces the reasons computed on the device for that id.
     */
    private var kfzWarningReasons: Map<Int, List<String>> = emptyMap()


    private var kfzFilterMode: Int = 0

    /**
     * Re-read from preferences on each refresh before the background task starts, so the task
     * always sees the mode chosen at call time.
     */
    private var kfzOfficeMode = false

    private var technikAllItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()

    /**
     * Cleared and refilled in place on the main thread, then narrowed by applyTechnikFilter.
     */
    private var technikItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()

    /**
     * Any value outside 1 to 4 falls into the else branch of applyTechnikFilter and shows
     * everything.
     */
    private var technikFilterMode: Int = 0 // 0 = alles, 1 = Spleiß, 2 = Mess, 3 = Blasen, 4 = Technik/Sonstiges

    private lateinit var kfzAdapter: BaseAdapter

    private lateinit var technikAdapter: BaseAdapter

    /**
     * The same equipment can sit in several of these lists at once, which is why an update must be
     * applied to each of them.
     */
    private var inventarAllItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()

    /**
     * The inventory adapter reads only inventarItems. Live search results are kept in
     * inventarSearchItems, and inventarAllItems is the loaded set that the instant filter runs
     * over.
     */
    private var inventarItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()

    /**
     * Subset of inventarAllItems matching inventarSearchQuery, recomputed after each load while
     * the query is non-blank.
     */
    private var inventarSearchItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()

    /**
     * Cached categories. The list stays empty until the background fetch in
     * openInventoryEditDialog succeeds.
     */
    private var inventarCategories: List<NetDateApiClient.InventoryCategory> = emptyList()


    private var inventarFilterCatId = 0

    /**
     * This holds the search field's trimmed text. Whether it is blank decides what a
     * swipe-to-refresh does on the inventory list.
     */
    private var inventarSearchQuery: String = ""

    /**
     * The handler is bound to the main looper, so the delayed search runs on the UI thread.
     * Because the runnable is one fixed instance, removeCallbacks can cancel a search that is
     * already pending.
     */
    private val inventarSearchHandler = Handler(Looper.getMainLooper())

    /**
     * A lambda passed to Runnable has no this of its own, so this here is the MainActivity;
     * because the runnable is one fixed object,
     * inventarSearchHandler.removeCallbacks(inventarSearchRunnable) can cancel a post that has not
     * run yet.
     */
    private val inventarSearchRunnable = Runnable {
        runInventarLiveSearch()
    }

    /**
     * A one-shot flag. When set, the next scan must be a PC-sync code, and the flag is reset
     * before parsing so a failed scan does not leave it set.
     */
    private var expectingPcSyncQr: Boolean = false


    private lateinit var wpMatrixStickyHeader: LinearLayout


    private lateinit var inventarAdapter: BaseAdapter


    private lateinit var wpBoardContainer: LinearLayout


    private var wpMeRowView: View? = null


    private var inventarSearchSeq = 0


    /**
     * Null until a board is held; readers must handle null rather than assume a payload exists.
     */
    private var wpBoardPayload: org.json.JSONObject? = null

    private lateinit var btnWpPrev: com.google.android.material.button.MaterialButton

    private lateinit var btnWpToday: com.google.android.material.button.MaterialButton

    private lateinit var btnWpNext: com.google.android.material.button.MaterialButton

    private lateinit var txtWpWeekTitle: TextView


    private lateinit var txtWpWeekRange: TextView


    private lateinit var wpBoardScroll: androidx.core.widget.NestedScrollView

    private lateinit var txtHubGreeting: TextView


    private lateinit var txtHubDateLine: TextView

    private lateinit var txtHubTodayLine: TextView

    private lateinit var txtHubTodayStatus: TextView

    private lateinit var hubTodayTile: View


    private lateinit var txtHubInboxBadge: TextView

    private lateinit var txtHubInboxHint: TextView

    private lateinit var hubInboxTile: View

    private lateinit var txtHubWpBadge: TextView

    private lateinit var txtHubAvatar: TextView

    private lateinit var hubAvatarBtn: View


    private lateinit var chipWpSite: Chip


    private lateinit var chipWpMine: Chip


    private lateinit var chipWpAll: Chip

    private lateinit var btnWpViewToggle: com.google.android.material.button.MaterialButton

    /**
     * Wochenplanung navigation buttons and filter chips. btnWpJumpMe is declared first here but
     * bound last in its block in bindViews. Order does not matter, because each findViewById
     * lookup is independent of the others.
     */
    private lateinit var btnWpJumpMe: com.google.android.material.button.MaterialButton


    private lateinit var txtWpStatus: TextView


    /**
     * wpYear and wpWeek together name the shown week. Every handler sets both from a single helper
     * result, so they always change as a pair.
     */
    private var wpYear: Int = WochenplanungBoardHelper.currentIsoWeek().year

    private var wpWeek: Int = WochenplanungBoardHelper.currentIsoWeek().week

    /**
     * MINE is only the starting value; setupWochenplanung replaces it with the saved filter.
     */
    private var wpFilter: WochenplanungBoardHelper.Filter = WochenplanungBoardHelper.Filter.MINE


    private var wpViewMode: WochenplanungBoardHelper.ViewMode = WochenplanungBoardHelper.ViewMode.LIST


    /**
     * A val set on the activity, so expanded entries stay expanded across board refreshes but not
     * across recreation of the activity.
     */
    private val wpExpandedIds = mutableSetOf<Int>()


    /**
     * Each fetch takes the next value; a result whose value is no longer current is discarded.
     */
    private var wpRefreshGen: Int = 0

    /**
     * Replaced only when a fetch returns a non-empty list, so a failed fetch keeps the previous
     * projects.
     */
    private var cachedApiProjects: List<ApiProject> = emptyList()


    /**
     * Makes a single switch to the explorer skip ensureExplorerStamm; the flag clears itself when
     * used.
     */
    private var keepExplorerStackOnNav = false

    /**
     * Set after the first root opening, so later calls reload the current folder instead of going
     * back to the root.
     */
    private var explorerPrepared = false

    /**
     * True only while a forced password dialog is open; the dialog's dismiss listener clears it
     * again.
     */
    private var forcePasswordDialogShowing = false

    private var biometricUnlockedThisProcess: Boolean = false


    // Actions deferred until the Bluetooth permissions have been granted
    private var pendingBrotherBandRead: Boolean = false


    /**
     * Holds at most one shortcut action; if a second one arrives before the post runs, it
     * overwrites the first.
     */
    private var pendingInventoryShortcut: String? = null

    /**
     * Trimmed inventory number and item name of a label print that is waiting for permissions.
     */
    private var pendingInventoryPrint: Pair<String, String>? = null


    /**
     * 0 means no photo is pending. Any id below 1 is rejected when the result arrives.
     */
    private var pendingInventoryPhotoEquipmentId: Int = 0

    /**
     * Kept on the activity so the folder chosen before the file picker opens is still known when
     * addFilesLauncher delivers its result.
     */
    private var pendingAddFilesFolderUri: Uri? = null

    /**
     * True only while selectBottomNavQuietly changes the selection; the listener then returns true
     * at once, so a programmatic highlight never triggers another section switch.
     */
    private var bottomNavGuard = false


    /**
     * Set after the first bind, so later setupNav calls only reapply chrome and never attach a
     * second listener.
     */
    private var bottomNavListenerBound = false

    /**
     * Remembers whether scrolling hid the calendar, so repeated scroll callbacks don't restart the
     * transition.
     */
    private var apptCalendarCollapsedByScroll = false


    /**
     * Area whose menu is currently inflated; starting at -1 makes the first applyAreaChrome call
     * inflate whatever area is active.
     */
    private var lastChromeArea = -1


    /**
     * Changed only on the UI thread; the worker thread builds a separate list that is swapped in
     * by runOnUiThread.
     */
    private val appointmentPastCached = mutableListOf<NetDateAppointmentMapper.Appointment>()

    /**
     * Appointments fetched per day from the API; a non-empty fetch replaces that day's entries
     * here and then redraws the month grid.
     */
    private val appointmentDayExtras = mutableListOf<NetDateAppointmentMapper.Appointment>()


    /**
     * Unfiltered lists; filtering happens on read through filteredAppointmentCache and
     * filteredAbsenceCache. Both filter spinners and the absence matching derive their data from
     * the appointment list.
     */
    private val appointmentAllCached = mutableListOf<NetDateAppointmentMapper.Appointment>()

    /**
     * Raised once per started fetch, so only the newest fetch may update the UI.
     */
    private var apptCalendarDayGen = 0

    private var settingsSubPanel: Int = 0

    /**
     * This field is a GridView even though its name starts with "list". The matching id it is
     * looked up by is shown further down in bindViews.
     */
    private lateinit var listExplorer: GridView

    private lateinit var btnExplorerPhoto: com.google.android.material.button.MaterialButton

    private lateinit var btnExplorerAddFiles: com.google.android.material.button.MaterialButton


    private lateinit var txtExplorerPath: TextView


    private lateinit var txtExplorerEmpty: TextView

    private lateinit var btnMoreArchive: com.google.android.material.button.MaterialButton

    private lateinit var btnMoreExplorer: com.google.android.material.button.MaterialButton

    private lateinit var btnMoreExport: com.google.android.material.button.MaterialButton

    private lateinit var btnHomeFinishDay: com.google.android.material.button.MaterialButton

    private lateinit var btnMoreHelp: com.google.android.material.button.MaterialButton

    private lateinit var btnChangelog: com.google.android.material.button.MaterialButton


    /**
     * Its isInitialized check in openInventoryLookupFlow tells whether the inventory panel has
     * already been built.
     */
    private lateinit var edtInventarSearch: EditText


    /**
     * Holds the "year-week" key of the last successful fetch, so a refresh that is not forced can
     * skip the network for that week.
     */
    private var sessionWpFetchedKey: String? = null

    /**
     * Holds the folders opened in the explorer. The add-files callback reloads the explorer only
     * when this is non-empty and an adapter exists.
     */
    private val explorerStack = ArrayDeque<DocumentFile>()

    /** Caller tabs: caller-ID settings / call log */
    private var callerSubPanel = CALLER_SUB_SETTINGS

    /**
     * Reset to false whenever settings are opened through showMainSection or openAppSettings.
     */
    private var settingsFromCallerTab = false

    private lateinit var searchAdapter: SearchHitAdapter

    private lateinit var btnInventarBand: com.google.android.material.button.MaterialButton


    /**
     * Bound to the main looper, so the debounced search runs on the UI thread.
     */
    private val searchLiveHandler = Handler(Looper.getMainLooper())


    /**
     * As with the inventory search, this refers to the activity, and the fixed runnable object
     * lets searchLiveHandler cancel a pending post before posting again.
     */
    private val searchLiveRunnable = Runnable {
        runSearch(live = true)
    }

    /**
     * A separate Handler, so removeCallbacksAndMessages(null) on it clears only the countdown
     * posts and leaves other main-thread work queued.
     */
    private val apptCountdownHandler = Handler(Looper.getMainLooper())


    // Aktualisiert den Countdown (Heute) bzw. Teams-Live (Jetzt), solange die Termine sichtbar sind.
    private val apptCountdownRunnable = object : Runnable {
        override fun run() {
            // The && short-circuits, so panelAppointments is read only once appointmentAdapter has
            // been initialised.
            if (::appointmentAdapter.isInitialized &&
                panelAppointments.visibility == View.VISIBLE
            ) {
                when (appointmentsSubPanel) {
                    APPT_NOW -> {
                        refreshTeamsLiveNow(silent = true)
                        apptCountdownHandler.postDelayed(this, 30_000)
                    }
                    APPT_TODAY -> {
                        appointmentAdapter.notifyDataSetChanged()
                        // When nextTodayCountdownUrgent() is true the list redraws every second,
                        // 60 times a minute; otherwise every 15 s, 4 times a minute.
                        val interval = if (nextTodayCountdownUrgent()) 1000L else 15_000L
                        apptCountdownHandler.postDelayed(this, interval)
                    }
                }
            }
        }
    }


    /** Cache für den „Jetzt“-Tab. */
    private val teamsLiveCached = mutableListOf<JSONObject>()


    private var teamsLiveRefreshGen = 0

    private var teamsLiveNowTime: String = ""


    /**
     * A single thread means uploads, deletions and assignee fetches run strictly in submission
     * order and never on the main thread.
     */
    private val ioExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()

    /**
     * Reset by the sheet's dismiss listener when the sheet closes and no API token exists.
     */
    private var callerSetupPending = false

    private var callerSetupAskedRole = false

    /**
     * Reset by startCallerSetupWizard; a flag set to true makes later wizard passes skip that
     * step, even if the user denied it.
     */
    private var callerSetupAskedNotif = false

    private var callerSetupAskedAnswer = false

    private var callerSetupAskedLogin = false


    private val addFilesLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        val folderUri = pendingAddFilesFolderUri
        pendingAddFilesFolderUri = null
        // The target folder is cleared even when the picker is cancelled or returns no files.
        if (folderUri == null || uris.isEmpty()) return@registerForActivityResult
        ioExecutor.execute {
            // On failure every picked file counts as not copied
            val result = try {
                FolderHelper.importUrisIntoFolder(this, folderUri, uris)
            } catch (e: Exception) {
                // Any exception counts every picked file as failed. For example, 3 picked files
                // give 0 copied and 3 failed, which shows the failure toast.
                0 to uris.size
            }
            val copied = result.first
            val failed = result.second
            runOnUiThread {
                // The import may finish after the activity has begun finishing, and then the UI is
                // left alone.
                if (isFinishing) return@runOnUiThread
                when {
                    // Examples: 4 copied and 0 failed shows the success toast; 2 copied and 1
                    // failed shows the partial toast; 0 copied shows the failure toast.
                    copied > 0 && failed == 0 ->
                        toast(getString(R.string.files_added_ok, copied))
                    copied > 0 ->
                        toast(getString(R.string.files_added_partial, copied, failed))
                    else -> toast(getString(R.string.files_added_fail))
                }
                // Views are refreshed only when at least one file arrived.
                if (copied > 0) {
                    refreshHome()
                    refreshCalendar()
                    if (explorerAdapter != null && explorerStack.isNotEmpty()) {
                        loadExplorerCurrent()
                    }
                }
            }
        }
    }


    /**
     * Read and set on the main thread here; while true, further sync requests return without
     * starting work.
     */
    private var netDateSyncRunning = false


    private val pickTree = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@registerForActivityResult
        // A persistable read/write grant keeps the tree URI usable after the app restarts.
        FolderHelper.takePersistablePermission(
            this,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        FolderPrefs.setBaseUri(this, uri)
        // The indexes are invalidated and rebuilt right away for the new base folder, then rebuilt
        // again on the background thread.
        ArchiveIndex.invalidate(this)
        PhoneIndex.rebuildLocal(this)
        PhoneIndex.rebuild(this)
        refreshSettingsBase()
        openStammRoot()
        toast(getString(R.string.status_ok))
        runNetDateAppointmentSync(showToast = false)
        ioExecutor.execute {
            ArchiveIndex.rebuild(this)
            PhoneIndex.rebuild(this)
        }
    }


    /**
     * Registered as a property initializer, so the launcher exists before the activity is started,
     * as registerForActivityResult requires.
     */
    private val requestCallScreeningRole: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            refreshCallerIdStatus()
            // Continues the wizard whatever the role request returned, as long as setup is still
            // pending.
            if (callerSetupPending) continueCallerPermissionWizard()
        }

    /**
     * Non-null only while a login dialog is open; it is cleared on dismiss and before a plain
     * setup scan.
     */
    private var onQrScanFill: ((AppSetupQr.Payload) -> Unit)? = null


    /**
     * Hub menu resource that was last inflated; 0 matches no resource id, so a reset value forces
     * the hub branch to inflate again.
     */
    private var lastHubMenuRes = 0

    private val requestInstallPackages = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val rel = pendingAppUpdate
        if (rel == null) return@registerForActivityResult
        if (AppUpdateChecker.canInstallPackages(this)) {
            pendingAppUpdate = null
            startAppUpdateDownload(rel)
        } else {
            toast(getString(R.string.app_update_install_permission_missing))
        }
    }


    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@registerForActivityResult
        if (expectingPcSyncQr) {
            expectingPcSyncQr = false
            val payload = PcSyncQr.parse(raw)
            if (payload == null) {
                toast(getString(R.string.pc_sync_qr_fail))
                return@registerForActivityResult
            }
            applyPcSyncPayload(payload)
            return@registerForActivityResult
        }
        // Even without the flag, a PC-sync code is tried first. Only text that does not parse as
        // one is treated as a setup code.
        PcSyncQr.parse(raw)?.let { payload ->
            applyPcSyncPayload(payload)
            return@registerForActivityResult
        }
        val payload = AppSetupQr.parse(raw)
        if (payload == null) {
            toast(getString(R.string.login_qr_fail))
            return@registerForActivityResult
        }
        applySetupPayload(payload)
        toast(getString(R.string.login_qr_ok))
        // If a dialog has registered onQrScanFill, it receives the payload. Otherwise a new login
        // dialog opens prefilled with the scanned URL and credentials.
        val fillHandler = onQrScanFill
        if (fillHandler != null) {
            fillHandler.invoke(payload)
        } else {
            showApiLoginDialog(payload.baseUrl, payload.username, payload.password)
        }
    }


    private val inventoryScanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val number = result.data?.getStringExtra(InventoryBarcodeScanActivity.EXTRA_INVENTORY_NUMBER)
        // A cancelled scan, or one that returns a blank number, is ignored without any message.
        if (result.resultCode == RESULT_OK && !number.isNullOrBlank()) {
            // The area is switched before the lookup starts; the lookup then finishes later on
            // the executor.
            enterJnwtArea(9)
            lookupInventoryNumber(number)
        }
    }

    private val inventoryPhotoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val path = result.data?.getStringExtra("photo_file").orEmpty()
        val file = if (path.isNotEmpty()) File(path) else null
        // The id is read and reset before validation, so a later result cannot reuse an old id.
        val eqId = pendingInventoryPhotoEquipmentId
        pendingInventoryPhotoEquipmentId = 0
        if (eqId < 1 || file == null || !file.exists()) {
            toast(getString(R.string.inventar_photo_fail))
            return@registerForActivityResult
        }
        uploadInventoryPhotoFile(eqId, file)
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. Every requested permission must be granted. A pending print
     * is checked before a pending tape read, and each pending value is cleared before it is
     * replayed so it runs once. On denial both pending actions are dropped.
     */
    private val brotherBluetoothPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val granted = result.isNotEmpty() && result.values.all { it }
            if (granted && pendingInventoryPrint != null) {
                val (invNr, itemName) = pendingInventoryPrint!!
                pendingInventoryPrint = null
                printInventoryLabelSmart(invNr, itemName)
            } else if (granted && pendingBrotherBandRead) {
                pendingBrotherBandRead = false
                // The paired-printer list is fetched again now that the permissions allow it.
                readBrotherBandWidthFromPrinter(BrotherBluetoothPrintService.listBondedBrotherPrinters(this))
            } else if (!granted && (pendingInventoryPrint != null || pendingBrotherBandRead)) {
                pendingInventoryPrint = null
                pendingBrotherBandRead = false
                toast(getString(R.string.brother_bt_permission_required))
            }
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen and theme are installed before super.onCreate, so they apply before
        // any view is inflated.
        installSplashScreen()
        AppTheme.apply(this)
        super.onCreate(savedInstanceState)
        if (!FolderPrefs.isSetupComplete(this)) {
            val setup = Intent(this, SetupActivity::class.java)
            // Deep-link data is carried over to setup. finish() keeps this screen out of the back
            // stack.
            intent?.data?.let { setup.data = it }
            startActivity(setup)
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        NetDateApiClient.bindAppContext(this)
        showBrandSplashOverlay()

        UiInsets.apply(this, findViewById(R.id.mainRoot), findViewById(R.id.bottomNav))
        // bindViews must run before the setup calls, which use the bound fields.
        bindViews()
        setupNav()
        setupToolbar()
        setupHub()
        setupJnwtMenu()
        setupInventarHub()
        setupInbox()
        setupKfz()
        setupTechnik()
        setupInventar()
        setupAblageTabs()
        setupAppointmentsTabs()
        setupCallerTabs()
        setupHome()
        setupCalendar()
        setupExplorer()
        setupSearch()
        setupSettings()
        setupAppointments()
        setupWochenplanung()
        applyOfficeModeUi()
        showHubHome()
        handleDeepLink(intent)
        handleNotificationOpen(intent)
        handleInventoryShortcut(intent)
        offerChangelogIfNew()
        checkAppUpdateFromServer()
        // Cached data is shown first, so the screen has content before the network refreshes that
        // follow.
        hydrateAppointmentUiFromCache()
        hydratePastAppointmentsFromCache()
        hydrateInboxFromCache()
        hydrateKfzFromCache()
        hydrateTechnikFromCache()
        hydrateWochenplanungFromCache()
        refreshHubTodaySummary()
        runNetDateAppointmentSync(showToast = false)
        ensurePastAppointmentsLoaded(force = false)
        refreshInbox(force = false)
        refreshKfz(force = false)
        refreshTechnik(force = false)
        refreshWochenplanungBoard(force = false)
        // Posted to the decor view, so it runs after onCreate returns and the first layout is
        // queued.
        window.decorView.post { maybeForcePasswordChangeAfterSetup() }
    }


    override fun onResume() {
        super.onResume()
        // onResume can run on an activity whose views were never bound after the setup redirect,
        // so lateinit state is checked first.
        if (::toolbar.isInitialized) {
            refreshUserProfileIfNeeded()
        }
        if (FolderPrefs.getApiToken(this).isNotBlank()) {
            maybeForcePasswordChangeAfterSetup()
        }
        if (::txtHubSyncStatus.isInitialized) bindHubSyncStatus()
        // Only visible panels are refreshed, which avoids work for hidden sections.
        if (::txtApptStatus.isInitialized && panelAppointments.visibility == View.VISIBLE) updateAppointmentStatusLine()
        if (::listHome.isInitialized && panelHome.visibility == View.VISIBLE) refreshHome()
        if (::listAppointments.isInitialized && panelAppointments.visibility == View.VISIBLE) applyAppointmentsFilter()
        if (::switchCallerId.isInitialized && currentSection == 2) {
            refreshCallerIdStatus()
            if (callerSubPanel == 1) refreshCallHistoryUi()
        }
        if (::panelWochenplanung.isInitialized && currentSection == 4) {
            refreshWochenplanungBoard(force = false)
        }
        if (::panelInbox.isInitialized && currentSection == 6) {
            refreshInbox(force = false)
        }
        refreshWpPublishedBadge()
        refreshInboxUnreadBadge()
        refreshKfzReminderBadge()
        updateAppointmentCountdownTicker()
        updateHubToolbarNav()
        maybePromptBiometricLock()
    }


    override fun onPause() {
        // Stops the countdown while paused. onResume restarts it through
        // updateAppointmentCountdownTicker.
        apptCountdownHandler.removeCallbacks(apptCountdownRunnable)
        super.onPause()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read. An empty array, as from an interrupted request, counts as
        // denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        // 9911 and 9922 are steps of the caller-ID permission wizard, 9921 is call history access
        when (requestCode) {
            9911 -> {
                if (callerSetupPending) continueCallerPermissionWizard()
            }
            9921 -> {
                if (granted) {
                    // The stored last-sync time is reset to 0 before the forced history refresh.
                    FolderPrefs.setCallHistoryLastSync(this, 0L)
                    refreshCallHistoryUi(true)
                } else if (currentSection == 2 && callerSubPanel == 1) {
                    refreshCallHistoryUi()
                }
            }
            9922 -> {
                if (callerSetupPending) continueCallerPermissionWizard()
            }
        }
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see this one.
        setIntent(intent)
        // Setup can be incomplete when a new intent arrives, so the same redirect as in onCreate
        // applies.
        if (!FolderPrefs.isSetupComplete(this)) {
            val setup = Intent(this, SetupActivity::class.java)
            setup.data = intent.data
            startActivity(setup)
            finish()
            return
        }
        handleDeepLink(intent)
        handleNotificationOpen(intent)
        handleInventoryShortcut(intent)
    }


    /** Looks up the views in the layout and stores them in their fields, in one pass. */
    private fun bindViews() {
        // findViewById searches only the view hierarchy already set as the content view, so this
        // method gives useful results only after the layout has been set. The generic type
        // argument of each call is inferred from the declared type of the field being assigned.
        panelHub = findViewById(R.id.panelHub)
        panelJnwtMenu = findViewById(R.id.panelJnwtMenu)
        panelInventarHub = findViewById(R.id.panelInventarHub)
        panelInbox = findViewById(R.id.panelInbox)
        panelKfz = findViewById(R.id.panelKfz)
        // Each feature area is bound as one block: its panel, then its SwipeRefreshLayout, its
        // list, and then its filter chips or buttons.
        swipeKfz = findViewById(R.id.swipeKfz)
        listKfz = findViewById(R.id.listKfz)
        txtKfzEmpty = findViewById(R.id.txtKfzEmpty)
        chipKfzAll = findViewById(R.id.chipKfzAll)
        chipKfzVehicles = findViewById(R.id.chipKfzVehicles)
        chipKfzTrailers = findViewById(R.id.chipKfzTrailers)
        chipKfzWarnings = findViewById(R.id.chipKfzWarnings)
        panelTechnik = findViewById(R.id.panelTechnik)
        swipeTechnik = findViewById(R.id.swipeTechnik)
        listTechnik = findViewById(R.id.listTechnik)
        txtTechnikEmpty = findViewById(R.id.txtTechnikEmpty)
        chipTechnikAll = findViewById(R.id.chipTechnikAll)
        chipTechnikSplice = findViewById(R.id.chipTechnikSplice)
        chipTechnikMeasure = findViewById(R.id.chipTechnikMeasure)
        chipTechnikBlow = findViewById(R.id.chipTechnikBlow)
        chipTechnikOther = findViewById(R.id.chipTechnikOther)
        panelInventar = findViewById(R.id.panelInventar)
        swipeInventar = findViewById(R.id.swipeInventar)
        listInventar = findViewById(R.id.listInventar)
        txtInventarEmpty = findViewById(R.id.txtInventarEmpty)
        txtInventarListTitle = findViewById(R.id.txtInventarListTitle)
        edtInventarSearch = findViewById(R.id.edtInventarSearch)
        scrollInventarFilter = findViewById(R.id.scrollInventarFilter)
        btnInventarScan = findViewById(R.id.btnInventarScan)
        btnInventarMeineTechnik = findViewById(R.id.btnInventarMeineTechnik)
        btnInventarBand = findViewById(R.id.btnInventarBand)
        chipGroupInventarFilter = findViewById(R.id.chipGroupInventarFilter)
        // The hub block binds the login and scan buttons, the tiles, the avatar button and the
        // Projekt tile parts together.
        hubLoggedOutGate = findViewById(R.id.hubLoggedOutGate)
        hubLoggedInContent = findViewById(R.id.hubLoggedInContent)
        btnHubLogin = findViewById(R.id.btnHubLogin)
        btnHubScanQr = findViewById(R.id.btnHubScanQr)
        hubTileJnwt = findViewById(R.id.hubTileJnwt)
        hubTileProjekt = findViewById(R.id.hubTileProjekt)
        hubTileWp = findViewById(R.id.hubTileWp)
        hubInboxTile = findViewById(R.id.hubInboxTile)
        hubTodayTile = findViewById(R.id.hubTodayTile)
        hubAvatarBtn = findViewById(R.id.hubAvatarBtn)
        hubProjektLockedBox = findViewById(R.id.hubProjektLockedBox)
        hubTileProjektIconBg = findViewById(R.id.hubTileProjektIconBg)
        txtHubWpBanner = findViewById(R.id.txtHubWpBanner)
        txtHubWpBadge = findViewById(R.id.txtHubWpBadge)
        txtHubTodayLine = findViewById(R.id.txtHubTodayLine)
        txtHubTodayStatus = findViewById(R.id.txtHubTodayStatus)
        txtHubGreeting = findViewById(R.id.txtHubGreeting)
        txtHubDateLine = findViewById(R.id.txtHubDateLine)
        txtHubSyncStatus = findViewById(R.id.txtHubSyncStatus)
        txtHubAvatar = findViewById(R.id.txtHubAvatar)
        txtHubInboxBadge = findViewById(R.id.txtHubInboxBadge)
        txtHubInboxHint = findViewById(R.id.txtHubInboxHint)
        txtHubProjektLocked = findViewById(R.id.txtHubProjektLocked)
        txtHubTileProjekt = findViewById(R.id.txtHubTileProjekt)
        txtHubTileProjektHint = findViewById(R.id.txtHubTileProjektHint)
        imgHubTileProjekt = findViewById(R.id.imgHubTileProjekt)
        // appBar is looked up between the hub and inbox blocks. Its position in this sequence has
        // no effect on the result.
        appBar = findViewById(R.id.appBar)
        listInbox = findViewById(R.id.listInbox)
        swipeInbox = findViewById(R.id.swipeInbox)
        txtInboxEmpty = findViewById(R.id.txtInboxEmpty)
        btnInboxMarkAllRead = findViewById(R.id.btnInboxMarkAllRead)
        chipInboxAll = findViewById(R.id.chipInboxAll)
        chipInboxUnread = findViewById(R.id.chipInboxUnread)
        chipInboxKfz = findViewById(R.id.chipInboxKfz)
        panelHome = findViewById(R.id.panelHome)
        panelAppointments = findViewById(R.id.panelAppointments)
        panelCalendar = findViewById(R.id.panelCalendar)
        panelExplorer = findViewById(R.id.panelExplorer)
        panelSearch = findViewById(R.id.panelSearch)
        panelSettings = findViewById(R.id.panelSettings)
        panelWochenplanung = findViewById(R.id.panelWochenplanung)
        // The Wochenplanung block binds the week header, navigation, chips and board containers.
        txtWpWeekTitle = findViewById(R.id.txtWpWeekTitle)
        txtWpWeekRange = findViewById(R.id.txtWpWeekRange)
        txtWpStatus = findViewById(R.id.txtWpStatus)
        btnWpPrev = findViewById(R.id.btnWpPrev)
        btnWpNext = findViewById(R.id.btnWpNext)
        btnWpToday = findViewById(R.id.btnWpToday)
        chipWpMine = findViewById(R.id.chipWpMine)
        chipWpAll = findViewById(R.id.chipWpAll)
        chipWpSite = findViewById(R.id.chipWpSite)
        btnWpViewToggle = findViewById(R.id.btnWpViewToggle)
        btnWpJumpMe = findViewById(R.id.btnWpJumpMe)
        wpBoardScroll = findViewById(R.id.wpBoardScroll)
        wpBoardContainer = findViewById(R.id.wpBoardContainer)
        wpMatrixStickyHeader = findViewById(R.id.wpMatrixStickyHeader)
        // The settings sections are bound before the toolbar and tab views.
        sectionAblageSettings = findViewById(R.id.sectionAblageSettings)
        sectionCaller = findViewById(R.id.sectionCaller)
        sectionSettingsHub = findViewById(R.id.sectionSettingsHub)
        sectionSyncSettings = findViewById(R.id.sectionSyncSettings)
        sectionAppMeta = findViewById(R.id.sectionAppMeta)
        toolbar = findViewById(R.id.toolbar)
        tabAblage = findViewById(R.id.tabAblage)
        tabAppointments = findViewById(R.id.tabAppointments)
        tabCaller = findViewById(R.id.tabCaller)
        // The call-log block binds the panel, permission view, buttons and the RecyclerView.
        panelCallerLog = findViewById(R.id.panelCallerLog)
        callLogNeedPermission = findViewById(R.id.callLogNeedPermission)
        btnCallLogGrant = findViewById(R.id.btnCallLogGrant)
        btnCallLogRefresh = findViewById(R.id.btnCallLogRefresh)
        btnCallLogSettings = findViewById(R.id.btnCallLogSettings)
        txtCallLogEmpty = findViewById(R.id.txtCallLogEmpty)
        txtCallLogStatus = findViewById(R.id.txtCallLogStatus)
        listCallHistory = findViewById(R.id.listCallHistory)
        bottomNav = findViewById(R.id.bottomNav)
        txtExplorerPath = findViewById(R.id.txtExplorerPath)
        txtExplorerEmpty = findViewById(R.id.txtExplorerEmpty)
        // The GridView field listExplorer is looked up by the id gridExplorer, not by an id
        // matching its own name.
        listExplorer = findViewById(R.id.gridExplorer)
        listHome = findViewById(R.id.listHome)
        swipeHome = findViewById(R.id.swipeHome)
        boxHomeEmpty = findViewById(R.id.boxHomeEmpty)
        txtHomeEmpty = findViewById(R.id.txtHomeEmpty)
        btnHomeEmptyAction = findViewById(R.id.btnHomeEmptyAction)
        txtHomeProgress = findViewById(R.id.txtHomeProgress)
        txtHomeArchiveHint = findViewById(R.id.txtHomeArchiveHint)
        btnHomeFinishDay = findViewById(R.id.btnHomeFinishDay)
        btnHomeMore = findViewById(R.id.btnHomeMore)
        btnExplorerPhoto = findViewById(R.id.btnExplorerPhoto)
        btnExplorerAddFiles = findViewById(R.id.btnExplorerAddFiles)
        btnMonthPrev = findViewById(R.id.btnMonthPrev)
        btnMonthNext = findViewById(R.id.btnMonthNext)
        txtMonthTitle = findViewById(R.id.txtMonthTitle)
        rowWeekdays = findViewById(R.id.rowWeekdays)
        gridMonthDays = findViewById(R.id.gridMonthDays)
        txtCalendarMarked = findViewById(R.id.txtCalendarMarked)
        txtCalendarDayStatus = findViewById(R.id.txtCalendarDayStatus)
        listCalendarJobs = findViewById(R.id.listCalendarJobs)
        listSearchHits = findViewById(R.id.listSearchHits)
        // The search block binds the text field and both filter spinners.
        edtMainSearch = findViewById(R.id.edtMainSearch)
        txtMainSearchStatus = findViewById(R.id.txtMainSearchStatus)
        spinnerSearchProject = findViewById(R.id.spinnerSearchProject)
        spinnerSearchAnschluss = findViewById(R.id.spinnerSearchAnschluss)
        btnMoreExplorer = findViewById(R.id.btnMoreExplorer)
        btnMoreArchive = findViewById(R.id.btnMoreArchive)
        btnMoreExport = findViewById(R.id.btnMoreExport)
        btnMoreHelp = findViewById(R.id.btnMoreHelp)
        txtSettingsBase = findViewById(R.id.txtSettingsBase)
        edtSettingsPrefix = findViewById(R.id.edtSettingsPrefix)
        edtSettingsArchive = findViewById(R.id.edtSettingsArchive)
        txtSettingsStatus = findViewById(R.id.txtSettingsStatus)
        // The caller-ID block binds the switches, the advanced toggle and its section, and the
        // five caller-ID buttons.
        switchCallerId = findViewById(R.id.switchCallerId)
        switchCallerIdIncludeLocal = findViewById(R.id.switchCallerIdIncludeLocal)
        btnCallerAdvanced = findViewById(R.id.btnCallerAdvanced)
        sectionCallerAdvanced = findViewById(R.id.sectionCallerAdvanced)
        btnCallerIdRole = findViewById(R.id.btnCallerIdRole)
        btnCallerIdRebuild = findViewById(R.id.btnCallerIdRebuild)
        btnCallerIdTest = findViewById(R.id.btnCallerIdTest)
        btnCallerIdProjects = findViewById(R.id.btnCallerIdProjects)
        btnCallerIdSyncServer = findViewById(R.id.btnCallerIdSyncServer)
        // The API login block binds the login and logout buttons next to the base-URL field.
        btnApiLogin = findViewById(R.id.btnApiLogin)
        btnApiLogout = findViewById(R.id.btnApiLogout)
        edtApiBaseUrl = findViewById(R.id.edtApiBaseUrl)
        txtApiLoginStatus = findViewById(R.id.txtApiLoginStatus)
        txtCallerIdStatus = findViewById(R.id.txtCallerIdStatus)
        txtAppVersion = findViewById(R.id.txtAppVersion)
        btnChangelog = findViewById(R.id.btnChangelog)
        // The appointments block first binds the list and refresh controls, then the calendar box
        // and its month controls, and finally the filter spinners.
        listAppointments = findViewById(R.id.listAppointments)
        swipeAppointments = findViewById(R.id.swipeAppointments)
        txtApptStatus = findViewById(R.id.txtApptStatus)
        txtApptSubtitle = findViewById(R.id.txtApptSubtitle)
        boxApptEmpty = findViewById(R.id.boxApptEmpty)
        txtApptEmpty = findViewById(R.id.txtApptEmpty)
        btnApptEmptyAction = findViewById(R.id.btnApptEmptyAction)
        btnApptRefresh = findViewById(R.id.btnApptRefresh)
        apptCalendarBox = findViewById(R.id.apptCalendarBox)
        btnApptMonthPrev = findViewById(R.id.btnApptMonthPrev)
        btnApptMonthNext = findViewById(R.id.btnApptMonthNext)
        txtApptMonthTitle = findViewById(R.id.txtApptMonthTitle)
        rowApptWeekdays = findViewById(R.id.rowApptWeekdays)
        gridApptMonthDays = findViewById(R.id.gridApptMonthDays)
        txtApptDayStatus = findViewById(R.id.txtApptDayStatus)
        spinnerApptFilterProject = findViewById(R.id.spinnerApptFilterProject)
        spinnerApptFilterTeam = findViewById(R.id.spinnerApptFilterTeam)
        // Unlike every earlier assignment, this one may store null, because apptFilterRow is
        // declared as View?.
        apptFilterRow = findViewById(R.id.apptFilterRow)
    }


    /**
     * The back arrow is checked in priority order. A settings sub-panel returns to panel 0 unless
     * settings were opened from the caller tab. navArea 1 uses navigateJnwtBack. Everything else
     * goes to hub home. Example: section 3, sub-panel 2, not from the caller tab shows sub-panel
     * 0.
     */
    private fun setupToolbar() {
        toolbar.setNavigationOnClickListener {
            when {
                currentSection == 3 && settingsSubPanel != 0 && !settingsFromCallerTab ->
                    showSettingsSubPanel(0)
                navArea == 1 -> navigateJnwtBack()
                else -> showHubHome()
            }
        }
        // Returns true only for the settings item, so every other item is left to default
        // handling.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_ablage_settings -> {
                    openAppSettings(0)
                    true
                }
                else -> false
            }
        }
        bindProfileToolbarAction()
        updateToolbarMenu()
        updateHubToolbarNav()
    }


    private fun bindProfileToolbarAction() {
        // Returns quietly if the menu has no profile item or the item has no action view.
        val profileItem = toolbar.menu.findItem(R.id.action_profile) ?: return
        val actionView = profileItem.actionView ?: return
        actionView.setOnClickListener { showAccountSheet() }
        updateToolbarProfileButton()
    }


    private fun updateToolbarProfileButton() {
        val profileItem = toolbar.menu.findItem(R.id.action_profile) ?: return
        val view = profileItem.actionView ?: return
        val imgGuest = view.findViewById<ImageView>(R.id.imgProfileGuest)
        val txtInitials = view.findViewById<TextView>(R.id.txtProfileInitials)
        val txtGreeting = view.findViewById<TextView>(R.id.txtProfileGreeting)
        // A blank token is the logged-out state: only the guest icon is shown.
        if (FolderPrefs.getApiToken(this).isBlank()) {
            imgGuest.visibility = View.VISIBLE
            txtInitials.visibility = View.GONE
            txtGreeting.visibility = View.GONE
            view.contentDescription = getString(R.string.account_logged_out)
            return
        }
        val name = FolderPrefs.getApiDisplayName(this)
        imgGuest.visibility = View.GONE
        txtInitials.visibility = View.VISIBLE
        // Initials are always set when logged in, but the greeting appears only for a non-blank
        // name. The content description falls back to "?".
        txtInitials.text = UserDisplayHelper.initials(name)
        if (name.isNotBlank()) {
            txtGreeting.visibility = View.VISIBLE
            txtGreeting.text = getString(R.string.account_greeting, name)
        } else {
            txtGreeting.visibility = View.GONE
        }
        view.contentDescription = getString(R.string.account_logged_in, name.ifBlank { "?" })
    }


    /**
     * Refreshes the profile UI from stored prefs first, then updates prefs from the server on
     * ioExecutor. showFeedback controls whether a toast reports the result.
     */
    private fun refreshUserProfileIfNeeded(showFeedback: Boolean = false) {
        val token = FolderPrefs.getApiToken(this)
        // Logged out: the Projekt flag and both badge counters are reset to zero, and the
        // pull-to-refresh spinner is stopped.
        if (token.isBlank()) {
            FolderPrefs.setAppNetDateProjekt(this, false)
            FolderPrefs.setInboxUnreadCount(this, 0)
            FolderPrefs.setKfzReminderCount(this, 0)
            updateToolbarProfileButton()
            applyOfficeModeUi()
            refreshHubTiles()
            applyInboxBadge(0)
            applyKfzBadge(0)
            stopHubRefreshing()
            return
        }
        updateToolbarProfileButton()
        applyOfficeModeUi()
        val base = FolderPrefs.getApiBaseUrl(this)
        // Without a base URL the UI already reflects stored prefs, so only the spinner is stopped.
        if (base.isBlank()) {
            stopHubRefreshing()
            return
        }
        // Captured before the fetch so the toast can tell a false-to-true Projekt change from a
        // plain refresh.
        val wasProjekt = FolderPrefs.isAppNetDateProjekt(this)
        ioExecutor.execute {
            val user = NetDateApiClient.fetchCurrentUser(
                base,
                token,
                DeviceInstall.userAgent(this)
            )
            // A null user leaves every stored flag unchanged; only the spinner and optional toast
            // are handled.
            if (user != null) {
                FolderPrefs.updateApiUserProfile(
                    this,
                    user.username,
                    user.fullName
                )
                FolderPrefs.setApiRoleFlags(
                    this,
                    user.isAdmin,
                    user.isBuero,
                    user.role
                )
                FolderPrefs.setWochenplanungGuest(
                    this,
                    user.wochenplanungOnly,
                    user.wpEmployeeId ?: 0
                )
                FolderPrefs.setInventoryAccess(
                    this,
                    user.inventoryCanManage,
                    user.inventoryRole
                )
                // Wochenplanung-only users never get Projekt, whatever the server flag says.
                val isProjekt = !user.wochenplanungOnly && user.appNetDateProjekt
                FolderPrefs.setAppNetDateProjekt(this, isProjekt)
                runOnUiThread {
                    updateToolbarProfileButton()
                    applyOfficeModeUi()
                    refreshHubTiles()
                    // Leaves area 2 when Projekt access is no longer granted.
                    if (navArea == 2 && !FolderPrefs.isAppNetDateProjekt(this)) {
                        showHubHome()
                    }
                    if (showFeedback) {
                        if (!wasProjekt && isProjekt) {
                            toast(getString(R.string.hub_projekt_unlocked))
                        } else {
                            toast(getString(R.string.hub_profile_refreshed))
                        }
                    }
                    stopHubRefreshing()
                }
            } else {
                runOnUiThread {
                    if (showFeedback) {
                        toast(getString(R.string.hub_profile_refreshed))
                    }
                    stopHubRefreshing()
                }
            }
            // Runs on the worker thread after the profile block, reading the Wochenplanung flag
            // just stored, or the old value if the fetch failed. A null unread count leaves the
            // badge unchanged.
            if (!FolderPrefs.isWochenplanungOnly(this)) {
                val inboxUnread = NetDateApiClient.fetchUnreadMessageCount(
                    base,
                    token,
                    DeviceInstall.userAgent(this)
                )
                if (inboxUnread != null) {
                    FolderPrefs.setInboxUnreadCount(this, inboxUnread)
                    runOnUiThread { applyInboxBadge(inboxUnread) }
                }
            } else {
                FolderPrefs.setInboxUnreadCount(this, 0)
                runOnUiThread { applyInboxBadge(0) }
            }
        }
    }


    /**
     * Can run before the hub view is bound; the isInitialized check avoids touching an unset
     * lateinit field.
     */
    private fun stopHubRefreshing() {
        if (::hubLoggedInContent.isInitialized) {
            hubLoggedInContent.isRefreshing = false
        }
    }


    /**
     * A null token is stored as an empty string, which the rest of this class treats as logged
     * out.
     */
    private fun saveLoginResult(result: ApiLoginResult, fallbackUsername: String) {
        val displayName = result.username ?: fallbackUsername
        FolderPrefs.setApiToken(
            this,
            result.token ?: "",
            displayName,
            result.fullName ?: ""
        )
        FolderPrefs.setApiRoleFlags(this, result.isAdmin, result.isBuero, result.role ?: "")
        FolderPrefs.setWochenplanungGuest(
            this,
            result.wochenplanungOnly,
            result.wpEmployeeId ?: 0
        )
        // Manager inventory access is only granted here, never revoked. Other users keep whatever
        // was stored before.
        if (result.isAdmin || result.isBuero) {
            FolderPrefs.setInventoryAccess(this, true, "manager")
        }
        // Admins get Projekt even without the server flag, unless Wochenplanung-only. Example:
        // admin true, appNetDateProjekt false, wpOnly false gives true.
        FolderPrefs.setAppNetDateProjekt(
            this,
            !result.wochenplanungOnly &&
                (result.appNetDateProjekt || result.isAdmin)
        )
        FolderPrefs.clearPendingSetupToken(this)
        updateToolbarProfileButton()
        applyOfficeModeUi()
        refreshHubTiles()
        showHubHome()
        maybeShowHubTour()
        PushPollWorker.schedule(this)
        maybeRequestNotificationPermission()
        // Wochenplanung-only sessions skip the profile and inbox refreshes, zero the inbox badge
        // and sync appointments instead.
        if (!result.wochenplanungOnly) {
            refreshUserProfileIfNeeded(showFeedback = false)
            refreshWpPublishedBadge()
            refreshInboxUnreadBadge()
        } else {
            applyInboxBadge(0)
            runNetDateAppointmentSync(false)
        }
        // Must follow the prefs writes above, because it checks the stored token and Wochenplanung
        // flag.
        maybeForcePasswordChangeAfterSetup()
        // Resumes a caller-permission wizard that was waiting for login.
        if (callerSetupPending) {
            continueCallerPermissionWizard()
        }
        // Reports the login to a caller-ID action that asked for it via promptAdminLoginDialog.
        adminLoginCallback?.let { adminLoginCallback = null; it(true) }
    }


    /**
     * Shows the forced password dialog at most once at a time. It needs a must-change flag, a
     * token and a pending setup password. Wochenplanung-only users have the flag and pending
     * password cleared with no dialog. A blank pending password just clears the flag.
     */
    private fun maybeForcePasswordChangeAfterSetup() {
        if (forcePasswordDialogShowing) return
        if (!FolderPrefs.mustChangePassword(this)) return
        if (FolderPrefs.getApiToken(this).isBlank()) return
        if (FolderPrefs.isWochenplanungOnly(this)) {
            FolderPrefs.setMustChangePassword(this, false)
            FolderPrefs.clearPendingSetupPassword(this)
            return
        }
        val currentPw = FolderPrefs.getPendingSetupPassword(this)
        if (currentPw.isBlank()) {
            FolderPrefs.setMustChangePassword(this, false)
            return
        }
        showChangePasswordDialog(forced = true, currentPassword = currentPw)
    }


    /**
     * Local auth is cleared right away, without waiting for the server logout. base and token are
     * read first so the queued call still has them.
     */
    private fun logoutApiSession() {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isNotBlank() && token.isNotBlank()) {
            val ua = DeviceInstall.userAgent(this)
            ioExecutor.execute {
                NetDateApiClient.logout(base, token, ua)
            }
        }
        PushPollWorker.cancel(this)
        FolderPrefs.clearApiAuth(this)
    }


    /**
     * The runtime notification permission exists only from API 33. Already granted means no
     * request.
     */
    private fun maybeRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        requestPermissions(
            arrayOf("android.permission.POST_NOTIFICATIONS"),
            REQ_NOTIFICATION_POST
        )
    }


    /**
     * The settings action is always made visible here.
     */
    private fun updateToolbarMenu() {
        toolbar.menu.findItem(R.id.action_ablage_settings)?.isVisible = true
    }


    // Back arrow everywhere except on the hub home screen.
    private fun updateHubToolbarNav() {
        // May be called before onCreate has bound the toolbar.
        if (!::toolbar.isInitialized) return
        val nav = toolbar
        // Example: navArea 0 and section 5 hide the icon. Any other combination shows the revert
        // icon with a description.
        val atHubRoot = navArea == 0 && currentSection == 5
        val showBack = !atHubRoot
        nav.navigationIcon = if (showBack) {
            ContextCompat.getDrawable(this, android.R.drawable.ic_menu_revert)
        } else {
            null
        }
        nav.navigationContentDescription = if (showBack) getString(R.string.hub_back) else null
    }


    /**
     * Tab positions 0, 1 and 2 map to Ablage sub-panels 0, 2 and 3. Selections are ignored unless
     * section 0 is showing.
     */
    private fun setupAblageTabs() {
        tabAblage.addTab(tabAblage.newTab().setText(R.string.nav_home))
        tabAblage.addTab(tabAblage.newTab().setText(R.string.nav_calendar))
        tabAblage.addTab(tabAblage.newTab().setText(R.string.nav_explorer))
        tabAblage.addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (currentSection != 0) return
                    when (tab.position) {
                        0 -> showAblageSubPanel(0)
                        1 -> showAblageSubPanel(2)
                        2 -> showAblageSubPanel(3)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabReselected(tab: TabLayout.Tab) {}
            }
        )
    }


    private fun setupAppointmentsTabs() {
        // Set before rebuildAppointmentTabs runs, so the rebuild sees sub-panel 3 in office mode.
        if (FolderPrefs.isOfficeMode(this)) {
            appointmentsSubPanel = 3
        }
        rebuildAppointmentTabs()
        tabAppointments.addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (apptTabsRebuilding || currentSection != 1) {
                        return
                    }
                    // A missing or non-Int tag falls back to sub-panel 0.
                    appointmentsSubPanel = (tab.tag as? Int) ?: 0
                    // A new tab choice clears the scroll-collapse state before the filter is
                    // reapplied.
                    apptCalendarCollapsedByScroll = false
                    applyAppointmentsFilter()
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabReselected(tab: TabLayout.Tab) {}
            }
        )
    }


    private fun setupCallerTabs() {
        // Does nothing until the views are bound, so calling it before the layout is ready is
        // harmless.
        if (!::tabCaller.isInitialized) return
        tabCaller.removeAllTabs()
        tabCaller.addTab(tabCaller.newTab().setText(R.string.nav_caller_settings).setTag(CALLER_SUB_SETTINGS))
        tabCaller.addTab(tabCaller.newTab().setText(R.string.nav_caller_log).setTag(CALLER_SUB_CALL_LOG))
        tabCaller.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (currentSection != SECTION_SETTINGS) return
                // A tab without an Int tag falls back to the settings sub-panel.
                callerSubPanel = tab.tag as? Int ?: CALLER_SUB_SETTINGS
                showCallerSubPanel(callerSubPanel)
            }
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
        if (!::callHistoryAdapter.isInitialized) {
            // The guard keeps the adapter and the three button listeners from being wired twice on
            // later calls.
            callHistoryAdapter = CallHistoryAdapter { entry ->
                val folder = Uri.parse(entry.folderUri)
                // The title falls back in order: a blank name with address "0301" gives "0301",
                // and blank name and address give the browse_title string.
                val title = entry.contactName.takeIf { it.isNotBlank() }
                    ?: entry.address.takeIf { it.isNotBlank() }
                    ?: getString(R.string.browse_title)
                startActivity(FolderBrowseActivity.intent(this, folder, title, ""))
            }
            listCallHistory.layoutManager = LinearLayoutManager(this)
            listCallHistory.adapter = callHistoryAdapter
            btnCallLogGrant.setOnClickListener { maybeRequestCallLogPermission(force = true) }
            btnCallLogRefresh.setOnClickListener { refreshCallHistoryUi(forceFull = true) }
            btnCallLogSettings.setOnClickListener { openAppPermissionSettings() }
        }
    }


    private fun openAppPermissionSettings() {
        try {
            // Opens the system details screen for this package via a package: URI; if no activity
            // can handle it, a toast with the failure text is shown instead.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:$packageName"))
            startActivity(intent)
        } catch (_: Exception) {
            toast(getString(R.string.call_log_status_fail))
        }
    }


    private fun selectCallerTabByPanel(sub: Int) {
        if (!::tabCaller.isInitialized) return
        // Matches on the tag, so the result does not depend on tab order; if no tab carries the
        // tag, nothing is selected.
        for (i in 0 until tabCaller.tabCount) {
            val tab = tabCaller.getTabAt(i) ?: continue
            if (tab.tag as? Int == sub) {
                // Skips select() when that tab is already selected, so no selection callback runs
                // again.
                if (tabCaller.selectedTabPosition != i) tab.select()
                return
            }
        }
    }


    private fun showCallerSubPanel(sub: Int) {
        callerSubPanel = sub
        if (sub == CALLER_SUB_CALL_LOG) {
            panelSettings.visibility = View.GONE
            panelCallerLog.visibility = View.VISIBLE
            // The permission request runs first, and the refresh below still draws the
            // need-permission state until access is granted.
            if (!CallHistorySync.hasPermission(this)) {
                maybeRequestCallLogPermission(force = true)
            }
            refreshCallHistoryUi()
        } else {
            panelCallerLog.visibility = View.GONE
            // Switching to settings also moves currentSection, which is what lets later caller tab
            // clicks through.
            settingsFromCallerTab = true
            currentSection = SECTION_SETTINGS
            panelSettings.visibility = View.VISIBLE
            showSettingsSubPanel(SETTINGS_SUB_CALLER)
            refreshCallerIdStatus()
        }
    }


    private fun maybeRequestAnswerCallsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS)
            != PackageManager.PERMISSION_GRANTED) {
            // Asked only when missing; the answer comes back to the activity with request code
            // REQ_ANSWER_CALLS.
            requestPermissions(arrayOf(Manifest.permission.ANSWER_PHONE_CALLS), REQ_ANSWER_CALLS)
        }
    }


    private fun maybeRequestCallLogPermission(force: Boolean = false) {
        // When access already exists, the last-sync time is reset to 0 and a full refresh is
        // forced instead of asking again.
        if (CallHistorySync.hasPermission(this)) {
            CallHistorySync.ensureObserver(this)
            FolderPrefs.setCallHistoryLastSync(this, 0L)
            refreshCallHistoryUi(forceFull = true)
            return
        }
        // The grant result returns with REQ_READ_CALL_LOG.
        requestPermissions(arrayOf(Manifest.permission.READ_CALL_LOG), REQ_READ_CALL_LOG)
    }


    private fun refreshCallHistoryUi(forceFull: Boolean = false) {
        // Returns early if the call-log views have not been bound yet.
        if (!::panelCallerLog.isInitialized) return
        val granted = CallHistorySync.hasPermission(this)
        callLogNeedPermission.visibility = if (granted) View.GONE else View.VISIBLE
        btnCallLogRefresh.isEnabled = granted
        // Without permission the list is cleared and both list and empty text are hidden, leaving
        // only the status text and grant controls.
        if (!granted) {
            listCallHistory.visibility = View.GONE
            txtCallLogEmpty.visibility = View.GONE
            txtCallLogStatus.text = getString(R.string.call_log_need_permission)
            callHistoryAdapter.submit(emptyList())
            return
        }
        txtCallLogStatus.text = getString(R.string.call_log_status_syncing)
        // A full sync runs when it is forced or when the store is empty, for example on the first
        // visit.
        val full = forceFull || CallHistoryStore.all(this).isEmpty()
        // Sync off the main thread, then update the list on the UI thread
        Thread {
            val result = CallHistorySync.sync(this, full)
            CallHistorySync.ensureObserver(this)
            val list = CallHistoryStore.all(this)
            // Views may only be touched on the UI thread, so the store is read on the worker
            // thread and only the results are posted back.
            runOnUiThread {
                callHistoryAdapter.submit(list)
                listCallHistory.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
                txtCallLogEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                // With 12 stored entries and a successful sync, the list shows and the status is
                // formatted with 12; a failed sync shows the failure text even if older entries
                // are listed.
                txtCallLogStatus.text = when {
                    !result.ok -> getString(R.string.call_log_status_fail)
                    else -> getString(R.string.call_log_status_ok, list.size)
                }
            }
        }.start()
    }


    private fun rebuildAppointmentTabs() {
        if (!::tabAppointments.isInitialized) return
        // Saved before removeAllTabs, because that call can trigger selection callbacks that
        // overwrite the field.
        val keepPanel = appointmentsSubPanel
        apptTabsRebuilding = true
        tabAppointments.removeAllTabs()
        // In this mode only the vacation tab exists, and it is always selected.
        if (FolderPrefs.isWochenplanungOnly(this)) {
            tabAppointments.addTab(
                tabAppointments.newTab()
                    .setText(R.string.nav_appt_my_vacation)
                    .setTag(APPOINTMENTS_VACATION)
            )
            apptTabsRebuilding = false
            selectAppointmentsTabByPanel(APPOINTMENTS_VACATION)
            return
        }
        val officeMode = FolderPrefs.isOfficeMode(this)
        // The DETAIL tab exists only in office mode and is then the first tab.
        if (officeMode) {
            tabAppointments.addTab(
                tabAppointments.newTab()
                    .setText(R.string.nav_appt_now)
                    .setTag(APPOINTMENTS_DETAIL)
            )
        }
        tabAppointments.addTab(
            tabAppointments.newTab()
                .setText(R.string.nav_appt_today)
                .setTag(APPOINTMENTS_TODAY)
        )
        tabAppointments.addTab(
            tabAppointments.newTab()
                .setText(R.string.nav_appt_past)
                .setTag(APPOINTMENTS_PAST)
        )
        tabAppointments.addTab(
            tabAppointments.newTab()
                .setText(R.string.nav_appt_future)
                .setTag(APPOINTMENTS_LIST)
        )
        tabAppointments.addTab(
            tabAppointments.newTab()
                .setText(R.string.nav_appt_calendar)
                .setTag(APPOINTMENTS_CALENDAR)
        )
        tabAppointments.addTab(
            tabAppointments.newTab()
                .setText(R.string.nav_appt_my_vacation)
                .setTag(APPOINTMENTS_VACATION)
        )
        apptTabsRebuilding = false
        // If DETAIL was shown but office mode is now off, that tab no longer exists, so the
        // selection falls back to TODAY; any other kept panel is selected as it was.
        val selectPanel = if (keepPanel == APPOINTMENTS_DETAIL && !officeMode) {
            APPOINTMENTS_TODAY
        } else {
            keepPanel
        }
        selectAppointmentsTabByPanel(selectPanel)
    }


    /* ═════════════════════ Selection Helpers ═════════════════════ */

    private fun selectAppointmentsTabByPanel(panel: Int) {
        // Before the tabs exist the call does nothing, and appointmentsSubPanel keeps its old
        // value.
        if (!::tabAppointments.isInitialized) return
        for (i in 0 until tabAppointments.tabCount) {
            val tab = tabAppointments.getTabAt(i) ?: continue
            // Tabs are matched by an Int panel number stored in their tag; a tab without an Int
            // tag is skipped.
            val tagPanel = tab.tag as? Int ?: continue
            if (tagPanel == panel) {
                if (tabAppointments.selectedTabPosition != i) {
                    apptTabsRebuilding = true
                    tab.select()
                    apptTabsRebuilding = false
                }
                appointmentsSubPanel = panel
                return
            }
        }
        // When no tab carries the requested panel, the first tab is selected and its tag (or 0)
        // becomes the sub-panel; a request for panel 4 with no such tab ends on the first tab's
        // panel instead.
        val first = tabAppointments.getTabAt(0) ?: return
        apptTabsRebuilding = true
        first.select()
        apptTabsRebuilding = false
        appointmentsSubPanel = (first.tag as? Int) ?: 0
    }


    /* ═════════════════════ Navigation ═════════════════════ */

    private fun setupNav() {
        if (!bottomNavListenerBound) {
            // A listener result of true lets the tapped item show as checked, while false keeps
            // the previous highlight.
            bottomNav.setOnItemSelectedListener { item ->
                if (bottomNavGuard) return@setOnItemSelectedListener true
                when (item.itemId) {
                    // Hub items
                    R.id.nav_hub_home -> {
                        showHubHome()
                        true
                    }
                    R.id.nav_hub_termine -> openTermineFromHub()
                    R.id.nav_hub_inbox -> openInboxFromHub()
                    // Profil only opens a sheet, so it returns false and the current section stays
                    // highlighted.
                    R.id.nav_hub_profil -> {
                        showAccountSheet()
                        false
                    }

                    // Ablage / Files
                    R.id.nav_ablage -> {
                        // Files exist only in the Projekt area. In office mode the tap shows
                        // appointments (section 1) instead, quietly moves the highlight to
                        // nav_appointments, and returns false so nav_ablage is not checked over
                        // it.
                        if (navArea == 2) {
                            if (FolderPrefs.isOfficeMode(this)) {
                                showMainSection(1)
                                selectBottomNavQuietly(R.id.nav_appointments)
                                false
                            } else {
                                showMainSection(0)
                                true
                            }
                        } else false
                    }

                    // Termine / Appointments
                    R.id.nav_appointments -> {
                        if (navArea == 2) {
                            showMainSection(1)
                            true
                        } else false
                    }

                    // Weekly Planning (JNWT area only)
                    R.id.nav_wochenplanung -> {
                        if (navArea == 1) {
                            showMainSection(4)
                            true
                        } else false
                    }

                    // Nachrichten inbox (JNWT area only)
                    R.id.nav_inbox -> {
                        if (navArea == 1) {
                            showMainSection(6)
                            true
                        } else false
                    }

                    // Kfz (JNWT area only)
                    R.id.nav_kfz -> {
                        if (navArea == 1) {
                            showMainSection(7)
                            true
                        } else false
                    }

                    // Inventar (JNWT area only)
                    R.id.nav_inventar -> {
                        if (navArea == 1) {
                            showMainSection(11)
                            true
                        } else false
                    }

                    // Anruf
                    R.id.nav_caller -> {
                        // Same office-mode redirect as Ablage: the call section is replaced by
                        // appointments.
                        if (navArea == 2) {
                            if (FolderPrefs.isOfficeMode(this)) {
                                showMainSection(1)
                                selectBottomNavQuietly(R.id.nav_appointments)
                                false
                            } else {
                                showMainSection(2)
                                true
                            }
                        } else false
                    }

                    else -> false
                }
            }
            bottomNavListenerBound = true
        }

        // Apply chrome for the current area
        applyAreaChrome()
    }


    /**
     * Returns early when the bar is not ready, when the item is missing from the current menu, or
     * when it is already selected. The finally block clears the guard even if the listener throws.
     */
    private fun selectBottomNavQuietly(itemId: Int) {
        if (!::bottomNav.isInitialized) return
        if (bottomNav.menu.findItem(itemId) == null) return
        if (bottomNav.selectedItemId == itemId) return
        bottomNavGuard = true
        try {
            bottomNav.selectedItemId = itemId
        } finally {
            bottomNavGuard = false
        }
    }


    /**
     * Projekt access needs the Projekt flag and also must not be Wochenplanung-only.
     */
    private fun hubHasProjektAccess(): Boolean =
        FolderPrefs.isAppNetDateProjekt(this) && !FolderPrefs.isWochenplanungOnly(this)


    private fun hubBottomNavMenuRes(): Int =
        if (hubHasProjektAccess()) R.menu.bottom_nav_hub else R.menu.bottom_nav_hub_simple


    private fun applyAreaChrome() {
        if (!::bottomNav.isInitialized) return

        when (navArea) {
            0 -> { // Hub
                val loggedIn = FolderPrefs.getApiToken(this).isNotBlank()
                bottomNav.visibility = if (loggedIn) View.VISIBLE else View.GONE
                if (loggedIn) {
                    val menuRes = hubBottomNavMenuRes()
                    // Reinflates when arriving from another area or when the hub menu variant
                    // changed. It also reinflates when nav_ablage or nav_caller are still present,
                    // which would mean a Projekt menu is left on the bar.
                    val needsInflate = lastChromeArea != 0
                        || lastHubMenuRes != menuRes
                        || bottomNav.menu.findItem(R.id.nav_ablage) != null
                        || bottomNav.menu.findItem(R.id.nav_caller) != null
                    if (needsInflate) {
                        bottomNav.menu.clear()
                        bottomNav.inflateMenu(menuRes)
                        lastHubMenuRes = menuRes
                        lastChromeArea = 0
                    }
                    // Only sections 5, 1 and 6 have a hub item; any other section leaves the
                    // highlight as it is.
                    when (currentSection) {
                        5 -> { // Hub Home
                            if (bottomNav.menu.findItem(R.id.nav_hub_home) != null) {
                                selectBottomNavQuietly(R.id.nav_hub_home)
                            } else {
                                clearBottomNavSelection()
                            }
                        }
                        1 -> selectBottomNavQuietly(R.id.nav_hub_termine)
                        6 -> selectBottomNavQuietly(R.id.nav_hub_inbox)
                    }
                    // Runs on every call, so a freshly inflated menu gets the same hidden inbox
                    // and renamed Termine item.
                    if (FolderPrefs.isWochenplanungOnly(this)) {
                        bottomNav.menu.findItem(R.id.nav_hub_inbox)?.isVisible = false
                        bottomNav.menu.findItem(R.id.nav_hub_termine)?.title =
                            getString(R.string.nav_appt_my_vacation)
                    }
                    applyInboxBadge(FolderPrefs.getInboxUnreadCount(this))
                    applyCompanyEventBadge()
                } else {
                    // Logged out: resetting both values makes the next logged-in pass inflate the
                    // hub menu again.
                    lastChromeArea = 0
                    lastHubMenuRes = 0
                }
                if (::appBar.isInitialized) {
                    // The hub home screen hides the app bar; every other hub section shows it.
                    appBar.visibility = if (currentSection == 5) View.GONE else View.VISIBLE
                }
            }

            1 -> { // JNWT
                if (::appBar.isInitialized) appBar.visibility = View.VISIBLE
                bottomNav.visibility = View.VISIBLE

                if (lastChromeArea != 1 || bottomNav.menu.findItem(R.id.nav_hub_home) == null) {
                    bottomNav.menu.clear()
                    bottomNav.inflateMenu(R.menu.bottom_nav_jnwt)
                    lastChromeArea = 1
                    // Clearing lastHubMenuRes makes the hub branch reinflate when the user comes
                    // back.
                    lastHubMenuRes = 0
                }

                val wonly = FolderPrefs.isWochenplanungOnly(this)
                // The inbox needs a token and must not be Wochenplanung-only; Kfz is hidden only
                // for Wochenplanung-only, while Inventar is always shown.
                val showInbox = FolderPrefs.getApiToken(this).isNotBlank() && !wonly
                bottomNav.menu.findItem(R.id.nav_inbox)?.isVisible = showInbox
                bottomNav.menu.findItem(R.id.nav_kfz)?.isVisible = !wonly
                bottomNav.menu.findItem(R.id.nav_inventar)?.isVisible = true

                when (currentSection) {
                    7 -> selectBottomNavQuietly(R.id.nav_kfz)
                    // All three inventory sections share the single Inventar item.
                    8, 9, 11 -> selectBottomNavQuietly(R.id.nav_inventar)
                    4 -> selectBottomNavQuietly(R.id.nav_wochenplanung)
                    6 -> selectBottomNavQuietly(R.id.nav_inbox)
                    // Section 10 has no bottom item, so all items are unchecked.
                    10 -> clearBottomNavSelection()
                }

                applyInboxBadge(FolderPrefs.getInboxUnreadCount(this))
                applyKfzBadge(FolderPrefs.getKfzReminderCount(this))
            }

            2 -> { // Projekt
                // Without Projekt access the area falls back to hub home and returns early, which
                // skips updateHubToolbarNav below.
                if (!hubHasProjektAccess()) {
                    showHubHome()
                    return
                }
                if (::appBar.isInitialized) appBar.visibility = View.VISIBLE
                bottomNav.visibility = View.VISIBLE
                if (lastChromeArea != 2 || bottomNav.menu.findItem(R.id.nav_hub_home) == null) {
                    bottomNav.menu.clear()
                    bottomNav.inflateMenu(R.menu.bottom_nav_projekt)
                    lastChromeArea = 2
                    lastHubMenuRes = 0
                }
                applyBottomNavVisibility()
                applyCompanyEventBadge()
            }
        }
        // Reached for every area except the Projekt fallback above.
        updateHubToolbarNav()
    }


    private fun clearBottomNavSelection() {
        if (!::bottomNav.isInitialized) return
        try {
            val menu = bottomNav.menu
            // Unchecks every item so none is highlighted; any exception is swallowed and leaves
            // the menu unchanged.
            for (i in 0 until menu.size()) menu.getItem(i).isChecked = false
        } catch (_: Exception) {}
    }


    /**
     * The result goes straight back to the listener, so true checks nav_hub_termine and false
     * keeps the old highlight.
     */
    private fun openTermineFromHub(): Boolean {
        val loggedIn = FolderPrefs.getApiToken(this).isNotBlank()
        if (!loggedIn) {
            startLoginFlow()
            return false
        }
        // Wochenplanung-only users stay in the hub area on their own-vacation panel (4). The tabs
        // are rebuilt after the panel is set and before section 1 is shown.
        if (FolderPrefs.isWochenplanungOnly(this)) {
            appointmentsSubPanel = 4
            if (::tabAppointments.isInitialized) rebuildAppointmentTabs()
            navArea = 0
            if (::appBar.isInitialized) appBar.visibility = View.VISIBLE
            showMainSection(1)
            applyAreaChrome()
            return true
        }
        // With Projekt access, Termine opens the Projekt area at the appointments section instead.
        if (hubHasProjektAccess()) {
            enterProjektArea(1)
            return true
        }
        // Without Projekt access, appointments are shown inside the hub area; applyAreaChrome
        // highlights nav_hub_termine when currentSection is 1.
        navArea = 0
        if (::appBar.isInitialized) appBar.visibility = View.VISIBLE
        showMainSection(1)
        applyAreaChrome()
        return true
    }


    private fun openInboxFromHub(): Boolean {
        if (FolderPrefs.getApiToken(this).isBlank()) {
            startLoginFlow()
            return false
        }
        // Wochenplanung-only users get a toast and no section change, and the false result keeps
        // the highlight where it was.
        if (FolderPrefs.isWochenplanungOnly(this)) {
            toast(getString(R.string.inbox_need_login))
            return false
        }
        // With Projekt access, the hub inbox opens the JNWT area at section 6.
        if (hubHasProjektAccess()) {
            enterJnwtArea(6)
            return true
        }
        navArea = 0
        if (::appBar.isInitialized) appBar.visibility = View.VISIBLE
        showMainSection(6)
        applyAreaChrome()
        return true
    }


    // ─────────────────────────────────────────────────────────────
    // Navigation / Bottom-Bar
    // ─────────────────────────────────────────────────────────────

    /** Blendet im Büromodus Ablage und Caller in der Bottom-Bar aus. */
    private fun applyBottomNavVisibility() {
        if (!::bottomNav.isInitialized) return
        // Only the Wochenplanung area hides items; in any other area the menu is left as it is.
        if (navArea != AREA_WOCHENPLANUNG) return
        val office = FolderPrefs.isOfficeMode(this)
        bottomNav.menu.findItem(R.id.nav_ablage)?.isVisible = !office
        // Appointments stays visible in every mode, while Ablage and Caller are hidden only in
        // office mode.
        bottomNav.menu.findItem(R.id.nav_appointments)?.isVisible = true
        bottomNav.menu.findItem(R.id.nav_caller)?.isVisible = !office
    }


    private fun applyOfficeModeUi() {
        if (!::bottomNav.isInitialized) return
        applyAreaChrome()
        if (navArea == AREA_WOCHENPLANUNG) {
            val office = FolderPrefs.isOfficeMode(this)
            // Sections 0, 2 and 3 are not allowed in office mode. For example, section 2 becomes
            // 1, and it is shown right away if the appointments panel is bound.
            if (office && currentSection in listOf(0, 2, 3)) {
                currentSection = 1
                if (::panelAppointments.isInitialized) showMainSection(1)
            }
        }
        // Termine-Subtabs an Wochenplanungs- und Büromodus anpassen
        if (::tabAppointments.isInitialized) {
            val wpOnly = FolderPrefs.isWochenplanungOnly(this)
            if (wpOnly) {
                // Nutzer darf nur Wochenplanung sehen — Termine-Subtabs ausblenden
                val alreadyWpOnly = tabAppointments.tabCount == 1 &&
                    tabAppointments.getTabAt(0)?.tag == TAB_WOCHENPLANUNG
                if (!alreadyWpOnly) {
                    appointmentsSubPanel = TAB_WOCHENPLANUNG
                    rebuildAppointmentTabs()
                    if (appointmentAdapter != null && currentSection == 1) {
                        applyAppointmentsFilter()
                    }
                }
            } else {
                val office = FolderPrefs.isOfficeMode(this)
                // The office subtab is recognised by the tag 3. The tabs are rebuilt only when the
                // mode and the tab disagree. For example, office on with no tab 3 selects 3;
                // office off while 3 is selected falls back to TAB_ANSTEHEND.
                val hasOfficeTab = (0 until tabAppointments.tabCount).any {
                    tabAppointments.getTabAt(it)?.tag == 3
                }
                if (office != hasOfficeTab) {
                    if (office) appointmentsSubPanel = 3
                    else if (appointmentsSubPanel == 3) appointmentsSubPanel = TAB_ANSTEHEND
                    rebuildAppointmentTabs()
                    if (appointmentAdapter != null && currentSection == 1) {
                        applyAppointmentsFilter()
                    }
                }
            }
        }
        // Runs on every call, even when no tab change was needed.
        refreshHubTiles()
    }


    // ─────────────────────────────────────────────────────────────
    // Hub (Bereichswahl)
    // ─────────────────────────────────────────────────────────────

    private fun setupHub() {
        if (!::panelHub.isInitialized) return
        hubTileJnwt.setOnClickListener { enterJnwtArea(10) }
        hubTileWp.setOnClickListener { enterJnwtArea(4) }
        // With access, the tile closes the locked box and enters the area; without access, it only
        // toggles the explanation box.
        hubTileProjekt.setOnClickListener {
            if (hubHasProjektAccess()) {
                hubProjektLockedExpanded = false
                hubProjektLockedBox.visibility = View.GONE
                enterProjektArea()
            } else {
                hubProjektLockedExpanded = !hubProjektLockedExpanded
                hubProjektLockedBox.visibility =
                    if (hubProjektLockedExpanded) View.VISIBLE else View.GONE
            }
        }
        hubInboxTile.setOnClickListener { openInboxFromHub() }
        hubTodayTile.setOnClickListener { openHubTodayTarget() }
        hubAvatarBtn.setOnClickListener { showAccountSheet() }
        txtHubWpBanner.setOnClickListener { enterJnwtArea(4) }

        btnHubLogin.setOnClickListener { startLoginFlow() }
        btnHubScanQr.setOnClickListener { launchSetupQrScanForLogin() }

        // Resets the session refresh flags first, so the calls that follow do not skip work
        // already done this session; the later calls pass force = true.
        hubLoggedInContent.setOnRefreshListener {
            resetSessionDataRefreshFlags()
            refreshUserProfileIfNeeded(showFeedback = true)
            refreshHubTodaySummary()
            refreshInboxUnreadBadge()
            refreshWpPublishedBadge()
            runNetDateAppointmentSync(false)
            ensurePastAppointmentsLoaded(force = true)
            refreshInbox(force = true)
            refreshKfz(force = true)
            refreshTechnik(force = true)
            refreshWochenplanungBoard(force = true)
        }

        refreshHubTiles()
        maybeShowHubTour()
    }


    private fun refreshHubTiles() {
        if (!::hubTileProjekt.isInitialized) return
        // Being logged in means only that a non-blank API token is stored.
        val loggedIn = FolderPrefs.getApiToken(this).isNotBlank()
        hubLoggedOutGate.visibility = if (loggedIn) View.GONE else View.VISIBLE
        hubLoggedInContent.visibility = if (loggedIn) View.VISIBLE else View.GONE
        // When logged out, both badges are zeroed and the method returns before any tile is bound.
        if (!loggedIn) {
            applyInboxBadge(0)
            applyKfzBadge(0)
            if (navArea == AREA_HUB) applyAreaChrome()
            return
        }
        val wpOnly = FolderPrefs.isWochenplanungOnly(this)
        val hasProjekt = hubHasProjektAccess()
        hubTileProjekt.visibility = View.VISIBLE
        // A locked tile stays visible but is dimmed and uses the locked background.
        hubTileProjekt.alpha = if (hasProjekt) 1f else 0.55f
        hubTileProjekt.setBackgroundResource(
            if (hasProjekt) R.drawable.bg_hub_grid_tile
            else R.drawable.bg_hub_grid_tile_locked
        )
        txtHubTileProjektHint.text = if (hasProjekt) {
            getString(R.string.hub_tile_projekt_hint)
        } else {
            getString(R.string.hub_projekt_locked_short)
        }
        if (!hasProjekt) {
            txtHubTileProjekt.setTextColor(ContextCompat.getColor(this, R.color.nd_muted))
            imgHubTileProjekt.alpha = 0.45f
            hubTileProjektIconBg.alpha = 0.5f
        } else {
            txtHubTileProjekt.setTextColor(ContextCompat.getColor(this, R.color.nd_text))
            imgHubTileProjekt.alpha = 1f
            hubTileProjektIconBg.alpha = 1f
            hubProjektLockedExpanded = false
            hubProjektLockedBox.visibility = View.GONE
        }
        // Hides the box unless the user opened it; with access the flag was already cleared above,
        // so the box is always hidden then.
        if (!hubProjektLockedExpanded) {
            hubProjektLockedBox.visibility = View.GONE
        }
        hubTileJnwt.visibility = View.VISIBLE
        hubTileWp.visibility = View.VISIBLE
        // Wochenplanung-only users never see the inbox or today tiles.
        hubInboxTile.visibility = if (wpOnly) View.GONE else View.VISIBLE
        hubTodayTile.visibility = if (wpOnly) View.GONE else View.VISIBLE
        bindHubHeader()
        applyInboxBadge(FolderPrefs.getInboxUnreadCount(this))
        refreshHubTodaySummary()
        // Chrome is re-applied only while the hub area is active.
        if (navArea == AREA_HUB) applyAreaChrome()
    }


    private fun bindHubHeader() {
        if (!::txtHubGreeting.isInitialized) return
        // Falls back to the username when the display name is blank.
        val displayName = FolderPrefs.getApiDisplayName(this).ifBlank { FolderPrefs.getApiUsername(this) }
        val name = displayName.trim()
        // Takes the first whitespace-separated word of the trimmed name, for example "Anna" from "
        // Anna Maria Schulz". An empty name splits into one empty string, so the fallback greeting
        // is used.
        val firstName = name.split(Regex("\\s+")).firstOrNull().orEmpty()
        val hour = LocalTime.now().hour
        // Hour boundaries: below 11 is morning, 11 to 17 is day, and 18 or later is evening. For
        // example, at 17:59 the hour is 17, so the day greeting is shown.
        txtHubGreeting.text = when {
            firstName.isBlank() -> getString(R.string.hub_greeting_fallback)
            hour < 11 -> getString(R.string.hub_greeting_morning, firstName)
            hour < 18 -> getString(R.string.hub_greeting_day, firstName)
            else -> getString(R.string.hub_greeting_evening, firstName)
        }
        // Formats with German names: full weekday, day number followed by a period, then the full
        // month name.
        txtHubDateLine.text = LocalDate.now().format(
            DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMANY)
        )
        bindHubSyncStatus()
        // Initials come from the untrimmed display name, with "?" used when it is blank.
        txtHubAvatar.text = UserDisplayHelper.initials(displayName.ifBlank { "?" })
    }


    /* ---------- Status: Sync, Heute ---------- */
    private fun bindHubSyncStatus() {
        // Returns without doing anything when the view is not bound.
        val view = txtHubSyncStatus ?: return
        val ts = FolderPrefs.getLastAppointmentSyncAt(this)
        val online = NetworkStatus.isOnline(this)
        // A timestamp of zero or less means no sync was ever recorded. Online shows "never" in a
        // muted colour, and offline shows the offline text with a dash in place of the age, in the
        // warning colour.
        if (ts <= 0L) {
            view.text = if (online) {
                getString(R.string.hub_sync_never)
            } else {
                getString(R.string.hub_sync_offline, "–")
            }
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (online) R.color.nd_muted else R.color.nd_warn,
                ),
            )
            return
        }
        // After a recorded sync the age label is shown in both states, and only the colour and
        // text differ between online and offline.
        val age = NetworkStatus.formatSyncLabel(ts)
        if (online) {
            view.text = getString(R.string.hub_sync_online, age)
            view.setTextColor(ContextCompat.getColor(this, R.color.nd_muted))
        } else {
            view.text = getString(R.string.hub_sync_offline, age)
            view.setTextColor(ContextCompat.getColor(this, R.color.nd_warn))
        }
    }


    /** Kurzüberblick: Termine heute / Jobfotos / E-Mails / KFZ / Firmenevents — ohne Navigation. */
    private fun refreshHubTodaySummary() {
        if (txtHubTodayLine == null) return
        val todayIso = NetDateAppointmentMapper.todayIso()
        // Trims the appointment date and keeps its first ten characters, so a value with a time
        // part still matches today's ISO date.
        val terminCount = try {
            NetDateAppointmentSync.loadCachedAppointments(this).count {
                it.terminDatum.trim().take(10) == todayIso
            }
        } catch (e: Exception) {
            appointmentAllCached.count { it.terminDatum.trim().take(10) == todayIso }
        }
        // Jobs are counted only when a folder base is set and office mode is off, and any failure
        // counts as zero.
        val jobCount = if (FolderPrefs.hasFolderBase(this) && !FolderPrefs.isOfficeMode(this)) {
            try {
                ObjectJobs.listTodayJobs(this).count { it.needsPhotos }
            } catch (e: Exception) {
                0
            }
        } else {
            0
        }
        val inboxCount = FolderPrefs.getInboxUnreadCount(this)
        val kfzCount = FolderPrefs.getKfzReminderCount(this)
        val eventCount = try {
            NetDateAppointmentSync.loadCachedCompanyEvents(this).count { it.isNotPast() }
        } catch (e: Exception) {
            companyEventAllCached.count { it.isNotPast() }
        }
        val allEmpty = terminCount == 0 && jobCount == 0 && inboxCount == 0 && kfzCount == 0 && eventCount == 0
        // For example, eventCount 2 with every other count 0 gives the company status, while any
        // non-zero appointment, job, inbox or vehicle count gives the busy status.
        txtHubTodayStatus?.text = when {
            allEmpty -> getString(R.string.hub_today_status_ok)
            eventCount > 0 && terminCount == 0 && jobCount == 0 && inboxCount == 0 && kfzCount == 0 ->
                getString(R.string.hub_today_status_company)
            else -> getString(R.string.hub_today_status_busy)
        }
        // For example, termin 0, job 0, event 1, inbox 3 and kfz 0 picks the company line with 1,
        // 3 and 0. The full line leaves out the event count.
        txtHubTodayLine?.text = when {
            allEmpty -> getString(R.string.hub_today_empty_hint)
            terminCount == 0 && jobCount == 0 && eventCount == 0 ->
                getString(R.string.hub_today_line_short, inboxCount, kfzCount)
            terminCount == 0 && jobCount == 0 ->
                getString(R.string.hub_today_line_company, eventCount, inboxCount, kfzCount)
            else -> getString(R.string.hub_today_line, terminCount, jobCount, inboxCount, kfzCount)
        }
        applyCompanyEventBadge()
    }


    /** Leitet je nach den heutigen Zählern in den passenden Bereich. */
    private fun openHubTodayTarget() {
        // Recomputes the counts itself, and a failed appointment read counts as zero here without
        // the in-memory fallback.
        val todayIso = NetDateAppointmentMapper.todayIso()
        val terminCount = try {
            NetDateAppointmentSync.loadCachedAppointments(this).count {
                it.terminDatum.trim().take(10) == todayIso
            }
        } catch (e: Exception) {
            0
        }
        val jobCount = if (FolderPrefs.hasFolderBase(this) && !FolderPrefs.isOfficeMode(this)) {
            try {
                ObjectJobs.listTodayJobs(this).count { it.needsPhotos }
            } catch (e: Exception) {
                0
            }
        } else {
            0
        }
        val inboxCount = FolderPrefs.getInboxUnreadCount(this)
        val kfzCount = FolderPrefs.getKfzReminderCount(this)
        // Priority goes to vehicle reminders (section 7 with filter 3), then any upcoming company
        // event, then unread inbox, then today's appointments, then jobs needing photos with
        // project access, then project access alone, and finally week planning. For example, kfz
        // 0, no events, inbox 2 and termin 5 opens the inbox.
        when {
            kfzCount > 0 -> {
                enterJnwtArea(7)
                setKfzFilter(3)
            }
            NetDateAppointmentSync.loadCachedCompanyEvents(this).any { it.isNotPast() } ->
                openTermineFromHub()
            inboxCount > 0 -> openInboxFromHub()
            terminCount > 0 -> openTermineFromHub()
            jobCount > 0 && hubHasProjektAccess() -> showHome()
            hubHasProjektAccess() -> enterProjektArea()
            else -> enterJnwtArea(4)
        }
    }


    /* ---------- Hub-Tour ---------- */
    private fun maybeShowHubTour() {
        // Shown only when signed in and not yet marked done. Only the OK button marks it done, so
        // closing the dialog any other way shows it again on the next call.
        if (FolderPrefs.getApiToken(this).isBlank()) return
        if (FolderPrefs.isHubTourDone(this)) return
        AlertDialog.Builder(this)
            .setTitle(R.string.hub_tour_title)
            .setMessage(R.string.hub_tour_msg)
            .setPositiveButton(android.R.string.ok) {
                _, _ -> FolderPrefs.setHubTourDone(this)
            }
            .show()
    }


    /* ---------- Startseite ---------- */

    private fun showHubHome() {
        // Resets the area and section before applyAreaChrome so the chrome matches the hub.
        navArea = 0
        currentSection = 5
        applyAreaChrome()
        showMainSection(5)
        refreshHubTiles()
        refreshInboxUnreadBadge()
        refreshKfzReminderBadge()
        refreshWpPublishedBadge()
    }


    /* ---------- JNWT (Jobs) ---------- */

    private fun enterJnwtArea(section: Int = 10) {
        if (FolderPrefs.getApiToken(this).isBlank()) {
            startLoginFlow()
            return
        }
        // navArea must be set before applyAreaChrome so the jobs chrome is applied.
        navArea = 1
        applyAreaChrome()
        val target = when {
            // A request for the inbox (6) turns into week planning (4) for week-planning-only
            // users.
            section == 6 && FolderPrefs.isWochenplanungOnly(this) -> 4
            section == 6 && FolderPrefs.getApiToken(this).isBlank() -> 4
            else -> section
        }
        // Sections 8, 9 and 11 belong to the inventory tab. The default 10 is the jobs menu with
        // no tab selected, and any unknown section highlights week planning.
        val navId = when (target) {
            4 -> R.id.nav_wochenplanung
            6 -> R.id.nav_inbox
            7 -> R.id.nav_kfz
            8,
            9,
            11,
            -> R.id.nav_inventar
            10 -> null
            else -> R.id.nav_wochenplanung
        }
        if (navId != null) selectBottomNavQuietly(navId) else clearBottomNavSelection()
        showMainSection(target)
    }


    private fun navigateJnwtBack() {
        // Sections 4, 6, 7 and 11 go back to the jobs menu 10, inventory sections 8 and 9 go back
        // to the inventory hub 11, and the menu and anything else go back to the hub.
        when (currentSection) {
            4,
            6,
            7,
            11,
            -> {
                clearBottomNavSelection()
                showMainSection(10)
            }
            8,
            9,
            -> showMainSection(11)
            10 -> showHubHome()
            else -> showHubHome()
        }
    }


    private fun setupJnwtMenu() {
        // Does nothing when the layout has no jobs menu panel.
        if (panelJnwtMenu == null) return
        findViewById<View>(R.id.jnwtTileWp).setOnClickListener {
            enterJnwtArea(4)
        }
        findViewById<View>(R.id.jnwtTileInbox).setOnClickListener {
            enterJnwtArea(6)
        }
        findViewById<View>(R.id.jnwtTileInventar).setOnClickListener {
            enterJnwtArea(11)
        }
        findViewById<View>(R.id.jnwtTileKfz).setOnClickListener {
            enterJnwtArea(7)
        }
    }


    private fun setupInventarHub() {
        if (panelInventarHub == null) return
        findViewById<View>(R.id.invHubTileAssign).setOnClickListener {
            // Assigning and stocktaking need manage rights, and without them only a toast is
            // shown.
            if (!FolderPrefs.inventoryCanManage(this)) {
                toast(getString(R.string.inventar_wizard_no_rights))
                return@setOnClickListener
            }
            startActivity(InventoryWizardActivity.intent(this))
        }
        findViewById<View>(R.id.invHubTileMine).setOnClickListener {
            // Managers open section 8 and everyone else opens section 9.
            if (FolderPrefs.inventoryCanManage(this)) {
                showMainSection(8)
            } else {
                showMainSection(9)
            }
            selectBottomNavQuietly(R.id.nav_inventar)
        }
        findViewById<View>(R.id.invHubTileBrowse).setOnClickListener {
            showMainSection(9)
            selectBottomNavQuietly(R.id.nav_inventar)
        }
        findViewById<View>(R.id.invHubTileScan).setOnClickListener {
            // Section 9 is shown before the scanner is launched, so it is on screen when the scan
            // result arrives.
            showMainSection(9)
            selectBottomNavQuietly(R.id.nav_inventar)
            inventoryScanLauncher.launch(InventoryBarcodeScanActivity.intent(this))
        }
        findViewById<View>(R.id.invHubTileInventur).setOnClickListener {
            if (!FolderPrefs.inventoryCanManage(this)) {
                toast(getString(R.string.inventar_wizard_no_rights))
                return@setOnClickListener
            }
            startActivity(InventoryInventurActivity.intent(this))
        }
        // Applies the current inventory rights after all tile listeners are attached.
        refreshInventarHubRights()
    }


    /**
     * Returns at once until the hub panel is bound. With manage rights, all tiles and the office
     * texts show. Without them, assign and browse become INVISIBLE and still take up layout space,
     * while Inventur becomes GONE and takes none.
     */
    private fun refreshInventarHubRights() {
        if (!::panelInventarHub.isInitialized) return
        val canManage = FolderPrefs.inventoryCanManage(this)
        findViewById<View>(R.id.invHubTileAssign).visibility =
            if (canManage) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.invHubTileInventur).visibility =
            if (canManage) View.VISIBLE else View.GONE
        findViewById<View>(R.id.invHubTileBrowse).visibility =
            if (canManage) View.VISIBLE else View.INVISIBLE
        findViewById<TextView>(R.id.txtInventarHubHint).setText(
            if (canManage) R.string.inventar_hub_hint_office else R.string.inventar_hub_hint_field
        )
        findViewById<TextView>(R.id.txtInvHubBrowseTitle).setText(
            if (canManage) R.string.inventar_hub_browse_office else R.string.inventar_hub_browse_field
        )
        findViewById<TextView>(R.id.txtInvHubBrowseHint).setText(
            if (canManage) R.string.inventar_hub_browse_office_hint else R.string.inventar_hub_browse_field_hint
        )
        // The "mine" title is the same in both modes; only its hint depends on the rights.
        findViewById<TextView>(R.id.txtInvHubMineTitle).setText(R.string.inventar_hub_mine)
        findViewById<TextView>(R.id.txtInvHubMineHint).setText(
            if (canManage) R.string.inventar_hub_mine_hint else R.string.inventar_hub_mine_assigned_hint
        )
    }


    /**
     * A blank token starts the login flow and leaves navArea unchanged. A non-Projekt app or
     * Wochenplanung-only mode only shows a toast. Both checks run before any state changes.
     */
    private fun enterProjektArea(openSection: Int? = null) {
        if (FolderPrefs.getApiToken(this).isBlank()) {
            startLoginFlow()
            return
        }
        if (!FolderPrefs.isAppNetDateProjekt(this) || FolderPrefs.isWochenplanungOnly(this)) {
            toast(getString(R.string.hub_deeplink_locked))
            return
        }
        navArea = 2
        applyAreaChrome()
        val office = FolderPrefs.isOfficeMode(this)
        // With no explicit section, office users start in appointments (1) and others in Ablage
        // (0). Example: office, openSection null → requested 1 → nav_appointments, section 1.
        // Non-office with openSection 2 → nav_caller, section 2.
        val requested = openSection ?: if (office) 1 else 0
        var menuId = if (requested == 1 || (requested == 0 && office)) {
            R.id.nav_appointments
        } else if (requested == 2 && !office) {
            R.id.nav_caller
        } else {
            R.id.nav_ablage
        }
        // If the chosen item is missing from the menu or hidden, the appointments item is selected
        // instead; this fallback does not change showSection.
        val projektGreeting = bottomNav.menu.findItem(menuId)
        if (projektGreeting == null || !projektGreeting.isVisible) {
            menuId = R.id.nav_appointments
        }
        selectBottomNavQuietly(menuId)
        // In office mode Ablage and caller requests open the appointments section
        val showSection = if (office && (requested == 0 || requested == 2)) 1 else requested
        // Office example: openSection 0 → requested 0 → nav_appointments and showSection 1. Any
        // request not 0, 1 or 2 selects nav_ablage and is passed to showMainSection as it is.
        showMainSection(showSection)

        if (!FolderPrefs.isOnboardingDone(this)) {
            // The tour is posted to the decor view's queue so that it runs after the current
            // section switch. It is skipped if the activity is already finishing when the post
            // runs.
            window.decorView.post {
                if (!isFinishing) showProjektTour()
            }
        }
    }


    /**
     * Does nothing while the Projekt area is active, so repeated calls do not reset the current
     * section.
     */
    private fun ensureProjektArea(openSection: Int? = null) {
        if (navArea != 2) {
            enterProjektArea(openSection)
        }
    }


    /**
     * Without an explicit section, the JNWT area opens on section 4, Wochenplanung.
     */
    private fun ensureJnwtArea(openSection: Int? = null) {
        if (navArea != 1) {
            enterJnwtArea(openSection ?: 4)
        }
    }


    /**
     * Only sections 0 to 2 have a tab strip; every other section hides all three. currentSection
     * is stored before the toolbar menu and hub navigation are updated.
     */
    private fun showMainSection(section: Int) {
        currentSection = section
        tabAblage.visibility = if (section == 0) View.VISIBLE else View.GONE
        tabAppointments.visibility = if (section == 1) View.VISIBLE else View.GONE
        tabCaller.visibility = if (section == 2) View.VISIBLE else View.GONE
        updateToolbarMenu()
        updateHubToolbarNav()
        when (section) {
            // Ablage is handed to showAblageSubPanel, which restores the remembered Ablage
            // sub-panel; this branch does not call hideAllPanels itself.
            0 -> showAblageSubPanel(ablageSubPanel)
            1 -> {
                hideAllPanels()
                panelAppointments.visibility = View.VISIBLE
                toolbar.title = if (FolderPrefs.isWochenplanungOnly(this)) {
                    getString(R.string.nav_appt_my_vacation)
                } else {
                    getString(R.string.nav_appointments)
                }
                // In Wochenplanung-only mode, the appointments sub-panel is forced to 4 and the
                // tabs are rebuilt before selectAppointmentsTabByPanel selects it.
                if (FolderPrefs.isWochenplanungOnly(this)) {
                    val meetingsTab = 4
                    appointmentsSubPanel = meetingsTab
                    rebuildAppointmentTabs()
                }
                selectAppointmentsTabByPanel(appointmentsSubPanel)
                markActiveCompanyEventsSeen()
                refreshAppointments()
            }
            2 -> {
                hideAllPanels()
                // The help button is shown only by the Doku settings sub-panel, so the caller
                // section hides it explicitly.
                findViewById<View>(R.id.btnMoreHelp).visibility = View.GONE
                toolbar.title = getString(R.string.nav_caller)
                showCallerSubPanel(callerSubPanel)
                selectCallerTabByPanel(callerSubPanel)
            }
            3 -> {
                settingsFromCallerTab = false
                hideAllPanels()
                panelSettings.visibility = View.VISIBLE
                showSettingsSubPanel(settingsSubPanel)
            }
            5 -> {
                hideAllPanels()
                panelHub.visibility = View.VISIBLE
                toolbar.title = getString(R.string.hub_title)
                refreshHubTiles()
            }
            6 -> {
                hideAllPanels()
                panelInbox.visibility = View.VISIBLE
                toolbar.title = getString(R.string.nav_inbox)
                refreshInbox(false)
            }
            7 -> {
                hideAllPanels()
                panelKfz.visibility = View.VISIBLE
                toolbar.title = getString(R.string.nav_kfz)
                refreshKfz(false)
            }
            8 -> {
                hideAllPanels()
                panelTechnik.visibility = View.VISIBLE
                toolbar.title = getString(R.string.nav_technik)
                refreshTechnik(false)
            }
            9 -> {
                hideAllPanels()
                panelInventar.visibility = View.VISIBLE
                toolbar.title = getString(R.string.nav_inventar)
                refreshInventarPanel()
            }
            4 -> {
                hideAllPanels()
                panelWochenplanung.visibility = View.VISIBLE
                toolbar.title = getString(R.string.nav_wochenplanung)
                refreshWochenplanungBoard(false)
                markWpPublishedSeenAndClearBadge()
            }
            10 -> {
                hideAllPanels()
                panelJnwtMenu.visibility = View.VISIBLE
                toolbar.title = getString(R.string.jnwt_menu_title)
            }
            11 -> {
                hideAllPanels()
                panelInventarHub.visibility = View.VISIBLE
                toolbar.title = getString(R.string.nav_inventar)
                refreshInventarHubRights()
            }
        }
    }


    /**
     * Does the same as section 3 of showMainSection but opens a given sub-panel instead of the
     * remembered one. The tab strips are hidden directly and the toolbar updates run after the
     * panel is visible.
     */
    private fun openAppSettings(subPanel: Int = 0) {
        settingsFromCallerTab = false
        currentSection = 3
        tabAblage.visibility = View.GONE
        tabAppointments.visibility = View.GONE
        tabCaller.visibility = View.GONE
        hideAllPanels()
        panelSettings.visibility = View.VISIBLE
        showSettingsSubPanel(subPanel)
        updateToolbarMenu()
        updateHubToolbarNav()
    }


    // Settings sub panels: 0 hub, 1 Doku, 2 sync, 3 caller, 4 app
    private fun showSettingsSubPanel(subPanel: Int) {
        // The index is stored before the binding check, so a request made before the views exist
        // is still remembered in settingsSubPanel.
        settingsSubPanel = subPanel
        if (!::sectionSettingsHub.isInitialized) return
        sectionSettingsHub.visibility = if (subPanel == 0) View.VISIBLE else View.GONE
        sectionAblageSettings.visibility = if (subPanel == 1) View.VISIBLE else View.GONE
        sectionSyncSettings.visibility = if (subPanel == 2) View.VISIBLE else View.GONE
        sectionCaller.visibility = if (subPanel == 3) View.VISIBLE else View.GONE
        sectionAppMeta.visibility = if (subPanel == 4) View.VISIBLE else View.GONE
        // Uses a safe call, so a layout without this button is skipped.
        findViewById<View>(R.id.btnMoreHelp)?.visibility =
            if (subPanel == 1) View.VISIBLE else View.GONE

        when (subPanel) {
            0 -> {
                // Sub-panel 0 stops polling; only sub-panel 1 starts it, so polling never outlives
                // the Doku screen.
                stopPcSyncNearbyPolling()
                toolbar.title = getString(R.string.nav_settings)
            }
            1 -> {
                toolbar.title = getString(R.string.settings_hub_doku)
                refreshSettingsBase()
                refreshPcSyncSavedList()
                startPcSyncNearbyPolling()
            }
            2 -> {
                stopPcSyncNearbyPolling()
                toolbar.title = getString(R.string.settings_hub_sync)
                bindSyncSettingsUi()
            }
            3 -> {
                stopPcSyncNearbyPolling()
                toolbar.title = getString(R.string.settings_hub_caller)
                refreshCallerIdStatus()
            }
            4 -> {
                stopPcSyncNearbyPolling()
                toolbar.title = getString(R.string.settings_hub_app)
                bindAppSettingsUi()
            }
        }
        // Runs after every sub-panel change. When this is reached through section 3 of
        // showMainSection, updateHubToolbarNav therefore runs twice.
        updateHubToolbarNav()
    }


    /**
     * Wires one settings navigation row: a missing row, title or hint view is skipped without
     * error. A click opens sub-panel sub on the given activity.
     */
    private fun bindRow(activity: MainActivity, rowId: Int, titleRes: Int, hintRes: Int, sub: Int) {
        val row = activity.findViewById<View>(rowId) ?: return
        row.findViewById<TextView>(R.id.txtSettingsNavTitle)?.setText(titleRes)
        row.findViewById<TextView>(R.id.txtSettingsNavHint)?.setText(hintRes)
        row.setOnClickListener { activity.showSettingsSubPanel(sub) }
    }


    private fun bindSettingsHubRows() {
        bindRow(this, R.id.rowSettingsNavDoku, R.string.settings_hub_doku, R.string.settings_hub_doku_hint, 1)
        bindRow(this, R.id.rowSettingsNavSync, R.string.settings_hub_sync, R.string.settings_hub_sync_hint, 2)
        bindRow(this, R.id.rowSettingsNavCaller, R.string.settings_hub_caller, R.string.settings_hub_caller_hint, 3)
        bindRow(this, R.id.rowSettingsNavApp, R.string.settings_hub_app, R.string.settings_hub_app_hint, 4)
    }

    /**
     * Removing the listeners first means the isChecked assignments below don't fire the old
     * listeners and write the same values back to FolderPrefs. Because the listeners are replaced
     * each time, repeated calls don't stack them.
     */
    private fun bindSyncSettingsUi() {
        // If either switch is missing from the layout, neither switch gets bound.
        val wifiSwitch = findViewById<SwitchMaterial>(R.id.switchWifiSyncOnly) ?: return
        val cloudWifiSwitch = findViewById<SwitchMaterial>(R.id.switchCloudWifiOnly) ?: return
        wifiSwitch.setOnCheckedChangeListener(null)
        cloudWifiSwitch.setOnCheckedChangeListener(null)
        wifiSwitch.isChecked = FolderPrefs.isWifiSyncOnly(this)
        val cloudVisible = NextcloudDokuSync.isUiEnabled(this)
        // When the cloud UI is disabled, the switch is hidden and its checked state is not loaded
        // from prefs, but its listener is still attached below.
        cloudWifiSwitch.visibility = if (cloudVisible) View.VISIBLE else View.GONE
        if (cloudVisible) {
            cloudWifiSwitch.isChecked = FolderPrefs.isDokuCloudWifiOnly(this)
        }
        wifiSwitch.setOnCheckedChangeListener { _, checked ->
            FolderPrefs.setWifiSyncOnly(this, checked)
        }
        cloudWifiSwitch.setOnCheckedChangeListener { _, checked ->
            FolderPrefs.setDokuCloudWifiOnly(this, checked)
        }
    }


    private fun bindAppSettingsUi() {
        val versionLabel = txtAppVersion
        if (versionLabel != null) {
            versionLabel.text = getString(R.string.app_version_line, "2.1.11")
        }

        // If any of these views is missing, the rest of the method is skipped, but the version
        // label above has already been set.
        val themeToggle = findViewById<MaterialButtonToggleGroup>(R.id.toggleThemeSettings) ?: return
        val systemButton = findViewById<MaterialButton>(R.id.btnThemeSystemSettings) ?: return
        val lightButton = findViewById<MaterialButton>(R.id.btnThemeLightSettings) ?: return
        val darkButton = findViewById<MaterialButton>(R.id.btnThemeDarkSettings) ?: return

        // Stored mode 1 checks light and 2 checks dark; any other value, including 0, checks
        // system. The listener below writes the same mapping back, with 0 for system.
        when (FolderPrefs.getThemeMode(this)) {
            1 -> lightButton.isChecked = true
            2 -> darkButton.isChecked = true
            else -> systemButton.isChecked = true
        }

        // The tag marks that the listener has already been registered
        if (themeToggle.tag == true) return
        themeToggle.tag = true
        // Checking one button in the group also unchecks the previous one, which fires the
        // listener with isChecked false. Those calls are ignored, so only the newly checked button
        // sets the mode.
        themeToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val mode = when (checkedId) {
                R.id.btnThemeLightSettings -> 1
                R.id.btnThemeDarkSettings -> 2
                else -> 0
            }
            AppTheme.setMode(this, mode)
        }
    }


    /**
     * Stops the PC sync polling first, so polling ends whenever the visible panel changes. Callers
     * then make their own panel visible.
     */
    private fun hideAllPanels() {
        stopPcSyncNearbyPolling()
        panelHub?.visibility = View.GONE
        panelJnwtMenu?.visibility = View.GONE
        panelInventarHub?.visibility = View.GONE
        panelInbox?.visibility = View.GONE
        panelKfz?.visibility = View.GONE
        panelTechnik?.visibility = View.GONE
        panelInventar?.visibility = View.GONE
        panelHome.visibility = View.GONE
        panelAppointments.visibility = View.GONE
        panelCalendar.visibility = View.GONE
        panelExplorer.visibility = View.GONE
        panelSearch.visibility = View.GONE
        panelSettings.visibility = View.GONE
        panelCallerLog?.visibility = View.GONE
        panelWochenplanung?.visibility = View.GONE
    }


    private fun showWochenplanungHome() {
        enterJnwtArea(4)
    }


    /**
     * If the panel is absent, the method returns before wiring any listeners, so the lateinit
     * buttons and chips are only touched when the panel exists.
     */
    private fun setupWochenplanung() {
        if (panelWochenplanung == null) return

        updateWpWeekLabels()

        wpViewMode = WochenplanungBoardHelper.viewModeFromPrefs(
            FolderPrefs.getWpViewMode(this)
        )
        updateWpViewToggleUi()

        // The strings compared here are the same ones the chip handlers save. A missing or unknown
        // value falls back to MINE.
        val savedFilter = FolderPrefs.getWpFilterMode(this)
        when (savedFilter) {
            "all" -> {
                wpFilter = WochenplanungBoardHelper.Filter.ALL
                chipWpAll.isChecked = true
            }
            "site" -> {
                wpFilter = WochenplanungBoardHelper.Filter.SITE
                chipWpSite.isChecked = true
            }
            else -> {
                wpFilter = WochenplanungBoardHelper.Filter.MINE
                chipWpMine.isChecked = true
            }
        }

        // Each week button moves the pair, relabels the week and then refreshes the board for that
        // week. For example, -1 goes to the previous ISO week, and shiftIsoWeek decides what
        // happens across a year boundary.
        btnWpPrev.setOnClickListener {
            val next = WochenplanungBoardHelper.shiftIsoWeek(wpYear, wpWeek, -1)
            wpYear = next.year
            wpWeek = next.week
            updateWpWeekLabels()
            refreshWochenplanungBoard(force = false)
        }
        btnWpNext.setOnClickListener {
            val next = WochenplanungBoardHelper.shiftIsoWeek(wpYear, wpWeek, 1)
            wpYear = next.year
            wpWeek = next.week
            updateWpWeekLabels()
            refreshWochenplanungBoard(force = false)
        }
        btnWpToday.setOnClickListener {
            val current = WochenplanungBoardHelper.currentIsoWeek()
            wpYear = current.year
            wpWeek = current.week
            updateWpWeekLabels()
            refreshWochenplanungBoard(force = false)
        }

        // A filter change keeps the same week, so the board is redrawn from its cached data
        // instead of being refreshed.
        chipWpMine.setOnClickListener {
            wpFilter = WochenplanungBoardHelper.Filter.MINE
            FolderPrefs.setWpFilterMode(this, "mine")
            renderWpBoardCached()
        }
        chipWpAll.setOnClickListener {
            wpFilter = WochenplanungBoardHelper.Filter.ALL
            FolderPrefs.setWpFilterMode(this, "all")
            renderWpBoardCached()
        }
        chipWpSite.setOnClickListener {
            wpFilter = WochenplanungBoardHelper.Filter.SITE
            FolderPrefs.setWpFilterMode(this, "site")
            renderWpBoardCached()
        }

        // Flips between LIST and MATRIX and saves the result as "matrix" or "list", the same
        // strings viewModeFromPrefs reads at setup.
        btnWpViewToggle.setOnClickListener {
            wpViewMode = if (wpViewMode == WochenplanungBoardHelper.ViewMode.LIST)
                WochenplanungBoardHelper.ViewMode.MATRIX
            else WochenplanungBoardHelper.ViewMode.LIST
            FolderPrefs.setWpViewMode(
                this,
                if (wpViewMode == WochenplanungBoardHelper.ViewMode.MATRIX) "matrix" else "list",
            )
            updateWpViewToggleUi()
            renderWpBoardCached()
        }

        btnWpJumpMe.setOnClickListener {
            val row = wpMeRowView ?: return@setOnClickListener
            // Posting defers the work until after pending layout, so the row's position inside the
            // scroll view is current.
            wpBoardScroll.post {
                val rect = Rect()
                row.getDrawingRect(rect)
                wpBoardScroll.offsetDescendantRectToMyCoords(row, rect)
                // Leaves a margin of 24 dp above the row. For example, a row top of 500 px with
                // dp(24) = 72 px scrolls to 428; a row top of 40 px gives -32, which is raised to
                // 0.
                val offset = (rect.top - dp(24)).coerceAtLeast(0)
                wpBoardScroll.smoothScrollTo(0, offset)
                // With immediate true, this also asks any enclosing scrolling parents to bring the
                // whole row into view.
                row.requestRectangleOnScreen(
                    Rect(0, 0, row.width, row.height),
                    true,
                )
            }
        }
    }


    /**
     * May run before the buttons are assigned, so it checks initialization instead of failing. The
     * label names the mode the button switches to: in MATRIX it shows the list text. The jump
     * button is visible only in MATRIX.
     */
    private fun updateWpViewToggleUi() {
        if (!::btnWpViewToggle.isInitialized) return
        btnWpViewToggle.text = getString(
            if (wpViewMode == WochenplanungBoardHelper.ViewMode.MATRIX) R.string.wp_view_list else R.string.wp_view_matrix,
        )
        if (::btnWpJumpMe.isInitialized) {
            btnWpJumpMe.visibility = if (wpViewMode == WochenplanungBoardHelper.ViewMode.MATRIX) View.VISIBLE else View.GONE
        }
    }


    private fun setupKfz() {
        // If listKfz was never assigned, none of the wiring below happens.
        if (!::listKfz.isInitialized) return
        kfzAdapter = object : BaseAdapter() {
            override fun getCount(): Int = kfzItems.size
            override fun getItem(position: Int): NetDateApiClient.ApiVehicle = kfzItems[position]
            override fun getItemId(position: Int): Long = kfzItems[position].id.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // ListView hands back recycled rows as convertView. bindKfzCard therefore has to
                // set every visible field, or a reused row keeps content from the item it showed
                // before.
                val view = convertView ?: LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_kfz_vehicle, parent, false)
                bindKfzCard(view, kfzItems[position])
                return view
            }
        }
        listKfz.adapter = kfzAdapter
        // The position is checked against kfzItems.indices, so a click that arrives after the list
        // has shrunk does nothing instead of throwing.
        listKfz.setOnItemClickListener { _, _, position, _ ->
            if (position in kfzItems.indices) showKfzDetail(kfzItems[position])
        }
        swipeKfz.setOnRefreshListener { refreshKfz(true) }
        chipKfzAll.setOnClickListener { setKfzFilter(KFZ_FILTER_ALL) }
        chipKfzVehicles.setOnClickListener { setKfzFilter(KFZ_FILTER_VEHICLES) }
        chipKfzTrailers.setOnClickListener { setKfzFilter(KFZ_FILTER_TRAILERS) }
        chipKfzWarnings.setOnClickListener { setKfzFilter(KFZ_FILTER_WARNINGS) }
    }


    private fun setupTechnik() {
        // The same guard as for the vehicle list, this time on listTechnik.
        if (!::listTechnik.isInitialized) return
        technikAdapter = object : BaseAdapter() {
            override fun getCount(): Int = technikItems.size
            override fun getItem(position: Int): NetDateApiClient.ApiEquipment = technikItems[position]
            override fun getItemId(position: Int): Long = technikItems[position].id.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = convertView ?: LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_technik, parent, false)
                bindTechnikCard(view, technikItems[position])
                return view
            }
        }
        listTechnik.adapter = technikAdapter
        listTechnik.setOnItemClickListener { _, _, position, _ ->
            if (position in technikItems.indices) showTechnikDetail(technikItems[position])
        }
        swipeTechnik.setOnRefreshListener { refreshTechnik(true) }
        chipTechnikAll.setOnClickListener { setTechnikFilter(TECHNIK_FILTER_ALL) }
        chipTechnikSplice.setOnClickListener { setTechnikFilter(TECHNIK_FILTER_SPLICE) }
        chipTechnikMeasure.setOnClickListener { setTechnikFilter(TECHNIK_FILTER_MEASURE) }
        chipTechnikBlow.setOnClickListener { setTechnikFilter(TECHNIK_FILTER_BLOW) }
        chipTechnikOther.setOnClickListener { setTechnikFilter(TECHNIK_FILTER_OTHER) }
    }


    private fun setupInventar() {
        if (!::listInventar.isInitialized) return
        inventarAdapter = object : BaseAdapter() {
            override fun getCount(): Int = inventarItems.size
            override fun getItem(position: Int): NetDateApiClient.ApiEquipment = inventarItems[position]
            override fun getItemId(position: Int): Long = inventarItems[position].id.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = convertView ?: LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_technik, parent, false)
                // Inventory rows reuse the equipment row layout and binder, with showCustody set
                // to true.
                bindTechnikCard(view, inventarItems[position], showCustody = true)
                return view
            }
        }
        listInventar.adapter = inventarAdapter
        listInventar.setOnItemClickListener { _, _, position, _ ->
            if (position in inventarItems.indices) showTechnikDetail(inventarItems[position])
        }
        swipeInventar.setOnRefreshListener {
            // When a query is entered, a pull-to-refresh reruns the live search with force instead
            // of reloading the whole panel.
            if (inventarSearchQuery.isNotBlank()) {
                runInventarLiveSearch(force = true)
            } else {
                refreshInventarPanel(true)
            }
        }
        btnInventarScan.setOnClickListener {
            inventoryScanLauncher.launch(InventoryBarcodeScanActivity.intent(this))
        }
        btnInventarMeineTechnik.setOnClickListener { showMainSection(SEGMENT_MYTECHNIK) }
        btnInventarBand.setOnClickListener { openBrotherBandWidthDialog() }
        edtInventarSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty string, so the query is never null.
                inventarSearchQuery = s?.toString()?.trim().orEmpty()
                // Any pending search is cancelled, so only the last keystroke in a burst triggers
                // one. For example, typing "abc" quickly posts the runnable three times, but only
                // the one posted after "c" runs, 280 ms after that key.
                inventarSearchHandler.removeCallbacks(inventarSearchRunnable)
                // An empty query clears the search results and schedules no live search.
                if (inventarSearchQuery.isEmpty()) {
                    inventarSearchItems.clear()
                    applyInventarFilter()
                } else {
                    // Filter the loaded items right away, then run the live search after a short pause
                    inventarSearchItems.clear()
                    inventarSearchItems.addAll(
                        filterInventarByQuery(inventarAllItems, inventarSearchQuery)
                    )
                    applyInventarFilter()
                    // The 280 ms delay lets typing settle before the live search fires.
                    inventarSearchHandler.postDelayed(inventarSearchRunnable, 280)
                }
            }
        })
        edtInventarSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search key skips the delay. Returning true consumes the action, while false
                // leaves other editor actions to default handling.
                inventarSearchHandler.removeCallbacks(inventarSearchRunnable)
                runInventarLiveSearch(force = true)
                true
            } else {
                false
            }
        }
        // These two calls run once, at the end of setup, after all listeners are attached.
        updateInventarBandButton()
        rebuildInventarFilterChips()
    }

    /**
     * Items are matched case-insensitively by substring against the name, inventory number or
     * serial number. A null number never matches. For example, the query " AB " becomes "ab" and
     * matches a name of "Kabel". A blank query returns an empty list rather than the source, so it
     * yields no hits.
     */
    private fun filterInventarByQuery(
        source: List<NetDateApiClient.ApiEquipment>,
        query: String,
    ): List<NetDateApiClient.ApiEquipment> {
        // The query is trimmed and lowercased again here, so callers may pass raw text.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        return source.filter { item ->
            item.name.lowercase().contains(q) ||
                item.inventoryNumber?.lowercase()?.contains(q) == true ||
                item.serialNumber?.lowercase()?.contains(q) == true
        }
    }


    /**
     * Picks the source of search hits. An empty query only reapplies the category filter. Users
     * without manage rights, or any user once the full list is loaded, get a local filter over
     * inventarAllItems. Only a manager with nothing loaded asks the server.
     */
    private fun runInventarLiveSearch(force: Boolean = false) {
        val query = inventarSearchQuery
        if (query.isEmpty()) {
            applyInventarFilter()
            return
        }
        // Non-managers only ever search what is already loaded, never the server.
        if (!FolderPrefs.inventoryCanManage(this)) {
            inventarSearchItems.clear()
            inventarSearchItems.addAll(filterInventarByQuery(inventarAllItems, query))
            applyInventarFilter()
            if (::swipeInventar.isInitialized) swipeInventar.isRefreshing = false
            return
        }
        if (inventarAllItems.isNotEmpty()) {
            inventarSearchItems.clear()
            inventarSearchItems.addAll(filterInventarByQuery(inventarAllItems, query))
            applyInventarFilter()
            if (::swipeInventar.isInitialized) swipeInventar.isRefreshing = false
            return
        }
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        // A server search needs both base URL and token; without them the user is asked to log in
        // and the list stays unchanged.
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            return
        }
        // Example: searches 5 and 6 start; if 5 answers after 6, 5 no longer equals 6 and that
        // response is dropped.
        val seq = ++inventarSearchSeq
        if (force || !swipeInventar.isRefreshing) {
            swipeInventar.isRefreshing = true
        }
        ioExecutor.execute {
            val res = NetDateApiClient.inventorySearch(
                base,
                token,
                query,
                DeviceInstall.userAgent(this),
            )
            runOnUiThread {
                // A newer search has started in the meantime
                if (seq != inventarSearchSeq) return@runOnUiThread
                swipeInventar.isRefreshing = false
                // Cleared before success is checked, so a failed search shows an empty list with
                // the error toast instead of stale hits.
                inventarSearchItems.clear()
                if (res.success) {
                    inventarSearchItems.addAll(res.items)
                } else if (!res.error.isNullOrBlank()) {
                    toast(res.error)
                }
                applyInventarFilter()
            }
        }
    }


    /**
     * Rebuilds every chip from scratch: "All" (0), one chip per category, then "none" (-1). The
     * checked state comes from inventarFilterCatId, not from the ChipGroup.
     */
    private fun rebuildInventarFilterChips() {
        if (!::chipGroupInventarFilter.isInitialized) return
        chipGroupInventarFilter.removeAllViews()
        addInventarFilterChip(0, getString(R.string.technik_filter_all), inventarFilterCatId == 0)
        for (c in inventarCategories) {
            addInventarFilterChip(c.id, c.name, inventarFilterCatId == c.id)
        }
        addInventarFilterChip(-1, getString(R.string.inventar_cat_none), inventarFilterCatId == -1)
    }


    private fun addInventarFilterChip(catId: Int, label: String, selected: Boolean) {
        val chip = Chip(this)
        chip.text = label
        chip.isCheckable = true
        chip.isChecked = selected
        chip.tag = catId
        // Sets the filter, refilters, then rebuilds so that only the chosen chip shows as checked.
        chip.setOnClickListener {
            inventarFilterCatId = catId
            applyInventarFilter()
            rebuildInventarFilterChips()
        }
        chipGroupInventarFilter.addView(chip)
    }


    private fun applyInventarFilter() {
        val search = inventarSearchQuery.isNotBlank()
        val canManage = FolderPrefs.inventoryCanManage(this)
        if (::scrollInventarFilter.isInitialized) {
            // Category chips are hidden during a search because the category filter is ignored
            // then.
            scrollInventarFilter.visibility = if (search) View.GONE else View.VISIBLE
        }
        if (::txtInventarListTitle.isInitialized) {
            txtInventarListTitle.setText(
                when {
                    search -> R.string.inventar_search_results
                    canManage -> R.string.inventar_all_items
                    else -> R.string.inventar_my_items
                },
            )
        }
        inventarItems.clear()
        if (search) {
            inventarItems.addAll(inventarSearchItems)
        } else {
            // Example: filter 7 keeps items whose inventoryCategoryId is 7, while filter -1 keeps
            // those where it is null.
            val filtered = inventarAllItems.filter { eq ->
                when (inventarFilterCatId) {
                    0 -> true
                    -1 -> eq.inventoryCategoryId == null
                    else -> eq.inventoryCategoryId == inventarFilterCatId
                }
            }
            inventarItems.addAll(filtered)
        }
        // Notified only after inventarItems has been refilled; an adapter not yet set just skips this.
        if (::inventarAdapter.isInitialized) inventarAdapter.notifyDataSetChanged()
        val empty = inventarItems.isEmpty()
        txtInventarEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        if (empty) {
            txtInventarEmpty.setText(
                when {
                    search -> R.string.inventar_search_empty
                    canManage -> R.string.inventar_empty_all
                    else -> R.string.inventar_empty_mine
                },
            )
        }
    }


    private fun updateInventarBandButton() {
        if (!::btnInventarBand.isInitialized) return
        // The stored width in mm is mapped to a BandWidth to get its label.
        val band = BrotherLabelPrinter.BandWidth.fromMm(FolderPrefs.brotherBandWidthMm(this))
        btnInventarBand.text = getString(R.string.inventar_band_set, band.label)
    }


    /**
     * Without permissions it stores the request and asks; the callback then reads the width from a
     * printer directly instead of reopening this dialog.
     */
    private fun openBrotherBandWidthDialog() {
        val missing = BrotherBluetoothPrintService.missingBluetoothPermissions(this)
        if (missing.isNotEmpty()) {
            pendingBrotherBandRead = true
            brotherBluetoothPermissionLauncher.launch(missing)
            return
        }
        val bands = BrotherLabelPrinter.BandWidth.entries
        val labels = bands.map { it.label }.toMutableList()
        val printers = BrotherBluetoothPrintService.listBondedBrotherPrinters(this)
        // A "read from printer" entry is added after the widths only when paired printers exist.
        // With four widths its index is 4; otherwise -1, which no choice can match.
        val readIndex = if (printers.isNotEmpty()) {
            labels.add(getString(R.string.brother_bt_read_band))
            labels.lastIndex
        } else {
            -1
        }
        // coerceAtLeast(0) preselects the first width when indexOf finds no match and returns -1.
        val current = bands.indexOf(BrotherLabelPrinter.BandWidth.fromMm(FolderPrefs.brotherBandWidthMm(this)))
            .coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.inventar_band_width_title)
            .setSingleChoiceItems(labels.toTypedArray(), current) { dlg, which ->
                when {
                    which == readIndex -> {
                        dlg.dismiss()
                        readBrotherBandWidthFromPrinter(printers)
                    }
                    which in bands.indices -> {
                        FolderPrefs.setBrotherBandWidthMm(this, bands[which].mm)
                        updateInventarBandButton()
                        dlg.dismiss()
                    }
                    else -> dlg.dismiss()
                }
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }


    /**
     * With exactly one printer it is read at once. With several, a picker is shown and the chosen
     * printer is read from its click handler, so the method returns early.
     */
    private fun readBrotherBandWidthFromPrinter(printers: List<BrotherBluetoothPrintService.BondedPrinter>) {
        if (printers.isEmpty()) {
            toast(getString(R.string.brother_bt_none_paired))
            return
        }
        val saved = FolderPrefs.brotherPrinterMac(this)
        // The saved address is compared ignoring case; with no match the first paired printer is
        // used.
        val defaultPrinter = printers.find { it.address.equals(saved, ignoreCase = true) }
            ?: printers.first()
        val targets = if (printers.size == 1) {
            listOf(defaultPrinter)
        } else {
            val names = printers.map { it.name }.toTypedArray()
            AlertDialog.Builder(this)
                .setTitle(R.string.brother_bt_read_band)
                .setItems(names) { _, which ->
                    if (which in printers.indices) fetchBandFromPrinter(printers[which])
                }
                .setNegativeButton(R.string.technik_close, null)
                .show()
            return
        }
        fetchBandFromPrinter(targets[0])
    }


    private fun fetchBandFromPrinter(printer: BrotherBluetoothPrintService.BondedPrinter) {
        toast(getString(R.string.brother_bt_printing, printer.name))
        ioExecutor.execute {
            // The status query runs on the background executor; its result is handled back on the
            // UI thread.
            val status = BrotherBluetoothPrintService.fetchStatus(this, printer)
            runOnUiThread {
                when {
                    status.errorMessage != null -> toast(status.errorMessage)
                    // Only 12, 18, 24 or 36 mm is accepted. A null width fails this check, so the
                    // !! below only sees a listed value. The printer is saved too, so later prints
                    // go to it.
                    status.bandMm in setOf(12, 18, 24, 36) -> {
                        FolderPrefs.setBrotherBandWidthMm(this, status.bandMm!!)
                        FolderPrefs.setBrotherPrinter(this, printer.address, printer.name)
                        updateInventarBandButton()
                        toast(
                            getString(
                                R.string.brother_bt_band_read_ok,
                                "${status.bandMm} mm",
                            ),
                        )
                    }
                    else -> toast(getString(R.string.brother_bt_status_fail, "keine Bandbreite"))
                }
            }
        }
    }


    /**
     * Prints a label for the trimmed inventory number, and a blank number fails at once. With
     * permissions missing, the request is stored and the callback calls this again. A printer pick
     * dialog opens when forcePick is set or when no paired printer matches the saved address.
     */
    private fun printInventoryLabelSmart(inventoryNumber: String, assetName: String = "", forcePick: Boolean = false) {
        val nr = inventoryNumber.trim()
        if (nr.isEmpty()) {
            toast(getString(R.string.inventar_print_fail))
            return
        }
        val missing = BrotherBluetoothPrintService.missingBluetoothPermissions(this)
        if (missing.isNotEmpty()) {
            // The number stored here is already trimmed, so the replayed call trims it again with
            // no change.
            pendingInventoryPrint = nr to assetName
            brotherBluetoothPermissionLauncher.launch(missing)
            return
        }
        val printers = BrotherBluetoothPrintService.listBondedBrotherPrinters(this)
        val savedMac = FolderPrefs.brotherPrinterMac(this)
        val defaultPrinter = printers.find { it.address.equals(savedMac, ignoreCase = true) }
        if (forcePick || defaultPrinter == null) {
            showBrotherPrinterPickDialog(nr, assetName)
            return
        }
        val pr = defaultPrinter
        printOnBrotherPrinter(pr, nr, assetName)
    }


    private fun printOnBrotherPrinter(
        printer: BrotherBluetoothPrintService.BondedPrinter,
        inventoryNumber: String,
        name: String,
    ) {
        // The printer is saved as default before printing, so it gets the star in the pick dialog
        // even if this print fails.
        FolderPrefs.setBrotherPrinter(this, printer.address, printer.name)
        toast(getString(R.string.brother_bt_printing_saved, printer.name))
        BrotherBluetoothPrintService.printInventoryLabelAsync(
            this,
            printer,
            inventoryNumber,
            FolderPrefs.brotherBandWidthMm(this),
        ) { result ->
            runOnUiThread {
                when (result) {
                    is BrotherBluetoothPrintService.PrintResult.Success -> {
                        // Called only after a successful print.
                        updateInventarBandButton()
                        toast(getString(R.string.brother_bt_print_ok))
                    }
                    is BrotherBluetoothPrintService.PrintResult.Failure -> {
                        // A failure offers three ways on: reopen the picker for the same label,
                        // print through BrotherLabelPrinter, which reports success as a boolean,
                        // or close.
                        AlertDialog.Builder(this)
                            .setMessage(result.message)
                            .setPositiveButton(R.string.brother_bt_other_printer) { _, _ ->
                                showBrotherPrinterPickDialog(inventoryNumber, name)
                            }
                            .setNeutralButton(R.string.brother_bt_system_print) { _, _ ->
                                val sysOk = BrotherLabelPrinter.printInventoryLabel(this, inventoryNumber, name)
                                toast(
                                    if (sysOk) getString(R.string.inventar_print_started)
                                    else getString(R.string.inventar_print_fail)
                                )
                            }
                            .setNegativeButton(R.string.technik_close, null)
                            .show()
                    }
                }
            }
        }
    }


    /** Druckerauswahl mit gepaarten Brother-Druckern (Bluetooth vom Handy). */
    private fun showBrotherPrinterPickDialog(inventoryNumber: String, name: String) {
        val printers = BrotherBluetoothPrintService.listBondedBrotherPrinters(this)
        val savedMac = FolderPrefs.brotherPrinterMac(this)
        // Labels follow the order of printers, with the system print entry appended last. The list
        // index therefore maps directly into printers. Example: two printers give three labels,
        // and which == 2 selects system print.
        val labels = buildList {
            printers.forEach { p ->
                val defaultMark = if (p.address.equals(savedMac, ignoreCase = true)) " ★" else ""
                add("${p.name}$defaultMark")
            }
            add(getString(R.string.brother_bt_system_print))
        }
        // With no bonded printers the dialog is skipped and the system print path runs directly.
        if (printers.isEmpty()) {
            toast(getString(R.string.brother_bt_none_paired))
            val sysOk = BrotherLabelPrinter.printInventoryLabel(this, inventoryNumber, name)
            toast(
                if (sysOk) getString(R.string.inventar_print_started)
                else getString(R.string.inventar_print_fail)
            )
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.brother_bt_pick_title)
            .setItems(labels.toTypedArray()) { _, which ->
                when {
                    // lastIndex equals printers.size, so this branch never overlaps
                    // printers.indices.
                    which == labels.lastIndex -> {
                        val sysOk = BrotherLabelPrinter.printInventoryLabel(this, inventoryNumber, name)
                        toast(
                            if (sysOk) getString(R.string.inventar_print_started)
                            else getString(R.string.inventar_print_fail)
                        )
                    }
                    which in printers.indices -> printOnBrotherPrinter(printers[which], inventoryNumber, name)
                }
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }


    /**
     * force only decides whether a failed item load is reported with a toast.
     */
    private fun refreshInventarPanel(force: Boolean = false) {
        // Returns quietly if the views are not yet bound.
        if (!::swipeInventar.isInitialized) return
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        // Without a base URL or token nothing is fetched; the shown list is emptied and a login
        // hint appears instead.
        if (base.isBlank() || token.isBlank()) {
            inventarItems.clear()
            inventarAdapter?.notifyDataSetChanged()
            txtInventarEmpty.visibility = View.VISIBLE
            txtInventarEmpty.setText(R.string.technik_need_login)
            swipeInventar.isRefreshing = false
            return
        }
        // Read on the UI thread before the background task. It selects the custody list instead of
        // the user's own items.
        val canManage = FolderPrefs.inventoryCanManage(this)
        swipeInventar.isRefreshing = true
        // Both requests run one after the other on the executor thread, and nothing is applied
        // until both have returned.
        ioExecutor.execute {
            val catResult = NetDateApiClient.fetchInventoryCategories(
                base,
                token,
                DeviceInstall.userAgent(this),
            )
            val itemsResult = if (canManage) {
                NetDateApiClient.fetchInventoryCustody(
                    base,
                    token,
                    DeviceInstall.userAgent(this),
                )
            } else {
                NetDateApiClient.fetchInventoryMine(
                    base,
                    token,
                    DeviceInstall.userAgent(this),
                )
            }
            // All list mutations happen here on the UI thread, after both results are available.
            runOnUiThread {
                if (catResult.success) inventarCategories = catResult.items
                // Cleared before the success check, so a failed item load leaves an empty list.
                inventarAllItems.clear()
                if (itemsResult.success) {
                    inventarAllItems.addAll(itemsResult.items)
                }
                rebuildInventarFilterChips()
                // With an active query, the search subset is rebuilt from the fresh items before
                // the filter is applied.
                if (inventarSearchQuery.isNotBlank()) {
                    inventarSearchItems.clear()
                    inventarSearchItems.addAll(filterInventarByQuery(inventarAllItems, inventarSearchQuery))
                    applyInventarFilter()
                    swipeInventar.isRefreshing = false
                } else {
                    applyInventarFilter()
                    swipeInventar.isRefreshing = false
                }
                // The error is shown only on a forced refresh and only when the result carries an
                // error text.
                if (!itemsResult.success && itemsResult.error != null && force) {
                    toast(itemsResult.error ?: getString(R.string.technik_load_fail))
                }
            }
        }
    }


    /**
     * Checks exactly one chip for modes 0 to 4; any other value leaves all chips unchecked.
     */
    private fun setTechnikFilter(mode: Int) {
        technikFilterMode = mode
        chipTechnikAll.isChecked = mode == 0
        chipTechnikSplice.isChecked = mode == 1
        chipTechnikMeasure.isChecked = mode == 2
        chipTechnikBlow.isChecked = mode == 3
        chipTechnikOther.isChecked = mode == 4
        applyTechnikFilter()
    }


    /**
     * Matching is on exact lowercase strings, and every unknown category gets the generic label.
     */
    private fun technikCategoryLabel(cat: String): String = when (cat) {
        "splice" -> getString(R.string.technik_cat_splice)
        "measure" -> getString(R.string.technik_cat_measure)
        "blow" -> getString(R.string.technik_cat_blow)
        else -> getString(R.string.technik_cat_technik)
    }


    private fun technikCategoryColor(cat: String): Int = when (cat) {
        "splice" -> ContextCompat.getColor(this, R.color.nd_accent)
        "measure" -> ContextCompat.getColor(this, R.color.nd_ok)
        "blow" -> ContextCompat.getColor(this, R.color.nd_warn)
        else -> ContextCompat.getColor(this, R.color.nd_muted)
    }


    /**
     * The category takes precedence over the name. Name keywords are tested in the order laptop,
     * radio, toolbox. Example: "Werkzeugkoffer Laptop" gets the laptop icon. "Tool-Set" matches
     * the word-bounded tool, but "Toolbox" does not and falls through to the other icon.
     */
    private fun technikIconRes(category: String, name: String): Int {
        val n = name.lowercase(Locale.ROOT)
        return when {
            category == "splice" -> R.drawable.ic_technik_splice
            category == "measure" -> R.drawable.ic_technik_measure
            category == "blow" -> R.drawable.ic_technik_blow
            Regex("laptop|surface|notebook|tablet|ipad|\\bpc\\b|rechner").containsMatchIn(n) ->
                R.drawable.ic_technik_laptop
            Regex("funk|walkie|radio|sprech").containsMatchIn(n) -> R.drawable.ic_technik_radio
            Regex("werkzeug|koffer|\\btool\\b|kiste").containsMatchIn(n) -> R.drawable.ic_technik_toolbox
            else -> R.drawable.ic_technik_other
        }
    }


    /**
     * Only the three category drawables count as illustrated; they get small padding and a white
     * background instead of the category color.
     */
    private fun technikIconIsIllustrated(resId: Int): Boolean = resId == R.drawable.ic_technik_splice ||
        resId == R.drawable.ic_technik_measure ||
        resId == R.drawable.ic_technik_blow


    private fun bindTechnikIcon(iv: ImageView, category: String, name: String, iconUrl: String? = null) {
        // 10 dp and 4 dp are converted to pixels; at density 3 this gives 30 and 12 px.
        val pad = (10f * resources.displayMetrics.density).toInt()
        val padSmall = (4f * resources.displayMetrics.density).toInt()
        val absUrl = NetDateApiClient.absoluteMediaUrl(FolderPrefs.getApiBaseUrl(this), iconUrl)
        // A non-blank absolute URL takes the remote path, and the local icon logic below is
        // skipped.
        if (!absUrl.isNullOrBlank()) {
            // The tag holds the URL being loaded; the local path resets it to null.
            iv.tag = absUrl
            iv.setPadding(padSmall, padSmall, padSmall, padSmall)
            // The existing GradientDrawable is reused after mutate so the color change does not
            // reach other views sharing it. Otherwise a rectangle with a 12 dp corner radius is
            // created and set.
            val bg = iv.background?.mutate() as? GradientDrawable ?: GradientDrawable().also {
                it.shape = GradientDrawable.RECTANGLE
                it.cornerRadius = 12f * resources.displayMetrics.density
                iv.background = it
            }
            bg.setColor(ContextCompat.getColor(this, android.R.color.white))
            // The generic icon is shown as a placeholder while the remote icon is loading.
            iv.setImageResource(R.drawable.ic_technik_other)
            // Remote icon is loaded off the UI thread
            Thread {
                loadTechnikIcon(absUrl, iv, category, name, padSmall, pad)
            }.start()
            return
        }
        // Illustrated drawables get small padding; the plain category icons get the larger
        // padding.
        val resId = technikIconRes(category, name)
        val illustrated = technikIconIsIllustrated(resId)
        iv.tag = null
        iv.setImageResource(resId)
        iv.setPadding(
            if (illustrated) padSmall else pad,
            if (illustrated) padSmall else pad,
            if (illustrated) padSmall else pad,
            if (illustrated) padSmall else pad,
        )
        val bg = iv.background?.mutate() as? GradientDrawable ?: GradientDrawable().also {
            it.shape = GradientDrawable.RECTANGLE
            it.cornerRadius = 12f * resources.displayMetrics.density
            iv.background = it
        }
        // The background is white for illustrated icons and the category color for all others.
        bg.setColor(
            if (illustrated) ContextCompat.getColor(this, android.R.color.white)
            else technikCategoryColor(category),
        )
    }


    /**
     * Rebuilds technikItems from technikAllItems for the current mode, for example mode 4 keeps
     * items whose category is "technik" or "other", then updates the adapter and the empty-state
     * view.
     */
    private fun applyTechnikFilter() {
        technikItems.clear()
        val filtered = technikAllItems.filter { e ->
            when (technikFilterMode) {
                1 -> e.category == "splice"
                2 -> e.category == "measure"
                3 -> e.category == "blow"
                4 -> e.category == "technik" || e.category == "other"
                else -> true
            }
        }
        technikItems.addAll(filtered)
        technikAdapter?.notifyDataSetChanged()
        val empty = technikItems.isEmpty()
        txtTechnikEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        // The text is replaced only when items exist but the filter hides them all; when the full
        // list is empty, callers set their own message (login, error) after this call.
        if (empty && !technikAllItems.isEmpty()) {
            txtTechnikEmpty.text = getString(R.string.technik_empty)
        }
    }


    private fun bindTechnikCard(
        row: View,
        item: NetDateApiClient.ApiEquipment,
        showCustody: Boolean = false
    ) {
        val icon = row.findViewById<ImageView>(R.id.imgTechnikIcon)
        val name = row.findViewById<TextView>(R.id.txtTechnikName)
        val category = row.findViewById<TextView>(R.id.txtTechnikCategory)
        val inventory = row.findViewById<TextView>(R.id.txtTechnikInventory)
        val serial = row.findViewById<TextView>(R.id.txtTechnikSerial)
        val meta = row.findViewById<TextView>(R.id.txtTechnikMeta)

        bindTechnikIcon(icon, item.category, item.name, item.iconUrl)
        name.text = item.name.ifBlank { getString(R.string.nav_technik) }
        // Prefers the server's category name after trimming; if it is null or blank, a label is
        // derived from the category key.
        category.text = item.inventoryCategoryName?.trim().orEmpty().ifEmpty {
            technikCategoryLabel(item.category)
        }

        // mutate() lets the color change affect only this row, not other views sharing the same
        // drawable state. Without a GradientDrawable background, a new pill is built; the 999
        // radius rounds the ends fully at any usual row height.
        val pill = category.background?.mutate() as? GradientDrawable
        if (pill != null) {
            pill.setColor(technikCategoryColor(item.category))
        } else {
            val gd = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 999f
                setColor(technikCategoryColor(item.category))
            }
            category.background = gd
        }

        val inv = item.inventoryNumber
        if (!inv.isNullOrBlank()) {
            inventory.visibility = View.VISIBLE
            inventory.text = getString(R.string.technik_inventory_value, item.inventoryNumber)
        } else {
            inventory.visibility = View.GONE
        }

        val sn = item.serialNumber
        if (!sn.isNullOrBlank()) {
            serial.visibility = View.VISIBLE
            serial.text = getString(R.string.technik_serial, item.serialNumber)
        } else {
            serial.visibility = View.GONE
        }

        val lines = mutableListOf<String>()
        // With custody shown, a non-empty assignment summary replaces the custody and standard
        // lines. Otherwise a custody line (an "unknown" text when blank) is added, plus a standard
        // line if present.
        if (showCustody) {
            val summary = item.assignmentSummary?.trim().orEmpty()
            if (summary.isNotEmpty()) {
                lines.add(summary)
            } else {
                val custody = item.custodyLabel?.trim().orEmpty()
                val custodyLine = if (custody.isNotEmpty()) {
                    getString(R.string.inventar_custody, custody)
                } else {
                    getString(R.string.inventar_custody_unknown)
                }
                lines.add(custodyLine)
                val standard = item.standardLabel?.trim().orEmpty()
                if (standard.isNotEmpty()) {
                    lines.add(getString(R.string.inventar_standard, standard))
                }
            }
        }
        item.lastServiceDate?.let {
            lines.add(getString(R.string.technik_service, formatDeDateFull(it)))
        }
        if (item.accessories.isNotEmpty()) {
            val names = item.accessories.joinToString(", ") { it.name }
            lines.add(getString(R.string.technik_accessories, names))
        }
        // Service date, accessories and custody lines are joined one per line; when none apply,
        // the meta view is hidden entirely.
        if (lines.isEmpty()) {
            meta.visibility = View.GONE
        } else {
            meta.visibility = View.VISIBLE
            meta.text = lines.joinToString("\n")
        }
    }


    private fun refreshTechnik(force: Boolean = false) {
        if (listTechnik == null) return
        val token = FolderPrefs.getApiToken(this)
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        // Without a token or base URL the list is cleared and the login hint is shown; the hint is
        // set after applyTechnikFilter so it is not overwritten.
        if (token.isBlank() || baseUrl.isBlank()) {
            technikAllItems.clear()
            applyTechnikFilter()
            txtTechnikEmpty.text = getString(R.string.technik_need_login)
            swipeTechnik.isRefreshing = false
            return
        }
        hydrateTechnikFromCache()
        // A non-forced refresh after a successful fetch this session stops after the cache step
        // and only re-filters.
        if (!force && sessionTechnikFetched) {
            swipeTechnik.isRefreshing = false
            applyTechnikFilter()
            return
        }
        // Only a non-forced refresh turns the spinner on; with force, the current spinner state is
        // left as is.
        if (!force && !swipeTechnik.isRefreshing) {
            swipeTechnik.isRefreshing = true
        }
        ioExecutor.execute {
            val result = NetDateApiClient.fetchMyEquipment(
                baseUrl,
                token,
                DeviceInstall.userAgent(this)
            )
            // All list and view changes happen back on the UI thread; the background task only
            // performs the fetch.
            runOnUiThread {
                swipeTechnik.isRefreshing = false
                if (result.success) {
                    sessionTechnikFetched = true
                    // The raw response is stored under the "technik_mine" cache key, next to the
                    // parsed items.
                    result.raw?.let { js ->
                        AppJsonCache.putJson(this, "technik_mine", js)
                    }
                    technikAllItems.clear()
                    technikAllItems.addAll(result.items)
                    applyTechnikFilter()
                    if (technikAllItems.isEmpty()) {
                        txtTechnikEmpty.text = getString(R.string.technik_empty)
                    }
                } else if (technikAllItems.isEmpty()) {
                    applyTechnikFilter()
                    txtTechnikEmpty.text = if (result.notFound) {
                        getString(R.string.technik_empty)
                    } else {
                        result.error ?: getString(R.string.technik_load_fail)
                    }
                } else {
                    applyTechnikFilter()
                }
            }
        }
    }


    // Downloads the equipment icon; on failure the bundled category icon is shown,
    // provided the view still belongs to this URL.
    private fun loadTechnikIcon(
        url: String,
        view: ImageView,
        category: String,
        itemName: String,
        paddingIllustratedPx: Int,
        paddingPx: Int
    ) {
        // Performs blocking network I/O, so it must run off the main thread, which Android rejects
        // for network calls.
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 8000
            c.readTimeout = 8000
            c.instanceFollowRedirects = true
            c.inputStream.use { ins ->
                val bmp = BitmapFactory.decodeStream(ins)
                runOnUiThread {
                    // A rebound row has a different tag, so its result is dropped; an undecodable
                    // stream gives a null bitmap and leaves the current image unchanged.
                    if (view.tag == url && bmp != null) {
                        view.setImageBitmap(bmp)
                    }
                }
            }
            c.disconnect()
        } catch (e: Exception) {
            // Any exception, including a connect or read timeout after 8000 ms, falls back to the
            // bundled icon, again only while the tag still matches.
            runOnUiThread {
                if (view.tag == url) {
                    val fb = technikIconRes(category, itemName)
                    view.setImageResource(fb)
                    // Illustrated fallback icons get the larger padding and a white background;
                    // the others get the normal padding and the category color.
                    view.setPadding(
                        if (technikIconIsIllustrated(fb)) paddingIllustratedPx else paddingPx,
                        if (technikIconIsIllustrated(fb)) paddingIllustratedPx else paddingPx,
                        if (technikIconIsIllustrated(fb)) paddingIllustratedPx else paddingPx,
                        if (technikIconIsIllustrated(fb)) paddingIllustratedPx else paddingPx
                    )
                    val bg = view.background?.mutate() as? GradientDrawable
                    bg?.setColor(
                        if (technikIconIsIllustrated(fb)) {
                            ContextCompat.getColor(this, android.R.color.white)
                        } else {
                            technikCategoryColor(category)
                        }
                    )
                }
            }
        }
    }


    // ── Technik ──────────────────────────────────────────────────────────────

    private fun showTechnikDetail(item: NetDateApiClient.ApiEquipment) {
        // The method header cannot carry a comment, so this describes showTechnikDetail. It fills
        // the inflated view before building the AlertDialog, and every listener captures this item
        // and the trimmed inventory text. Missing text values fall back to "—", and optional
        // blocks such as accessories, notes and last usage are set to GONE when empty.
        val dv = layoutInflater.inflate(R.layout.dialog_technik_detail, null)
        val imgPhoto = dv.findViewById<ImageView>(R.id.imgTechnikDetailPhoto)
        val photoEmpty = dv.findViewById<View>(R.id.technikDetailPhotoEmpty)
        val btnPhoto = dv.findViewById<MaterialButton>(R.id.btnTechnikDetailPhoto)
        val img = dv.findViewById<ImageView>(R.id.imgTechnikDetailIcon)
        val name = dv.findViewById<TextView>(R.id.txtTechnikDetailName)
        val cat = dv.findViewById<TextView>(R.id.txtTechnikDetailCategory)
        val custody = dv.findViewById<TextView>(R.id.txtTechnikDetailCustody)
        val standard = dv.findViewById<TextView>(R.id.txtTechnikDetailStandard)
        val invNo = dv.findViewById<TextView>(R.id.txtTechnikDetailInventory)
        val invDm = dv.findViewById<ImageView>(R.id.imgTechnikDetailDm)
        val serial = dv.findViewById<TextView>(R.id.txtTechnikDetailSerial)
        val purchase = dv.findViewById<TextView>(R.id.txtTechnikDetailPurchase)
        val age = dv.findViewById<TextView>(R.id.txtTechnikDetailAge)
        val service = dv.findViewById<TextView>(R.id.txtTechnikDetailService)
        val accessories = dv.findViewById<TextView>(R.id.txtTechnikDetailAccessories)
        val notes = dv.findViewById<TextView>(R.id.txtTechnikDetailNotes)
        val lastUsage = dv.findViewById<TextView>(R.id.txtTechnikDetailUsage)

        val canManage = FolderPrefs.inventoryCanManage(this)
        // bindInventoryDetailPhoto sets clickability from the resolved absolute URL. The next line
        // then sets it again from the raw item.photoUrl, so the later value is the one that holds
        // until the download callback changes it.
        bindInventoryDetailPhoto(imgPhoto, photoEmpty, item.photoUrl)
        imgPhoto.isClickable = !item.photoUrl.isNullOrBlank()
        imgPhoto.contentDescription = getString(R.string.inventar_photo_enlarge)
        imgPhoto.setOnClickListener {
            // The tag holds the absolute URL only after bindInventoryDetailPhoto got a non-blank
            // URL. Without it the tap does nothing, so the full-screen dialog never receives a
            // relative or empty path.
            val url = imgPhoto.tag as? String ?: return@setOnClickListener
            if (url.isBlank()) return@setOnClickListener
            showInventoryPhotoFullscreen(url, item.name)
        }
        btnPhoto.text = if (item.photoUrl.isNullOrBlank()) {
            getString(R.string.inventar_photo_add)
        } else {
            getString(R.string.inventar_photo_change)
        }
        btnPhoto.visibility = if (canManage) View.VISIBLE else View.GONE
        btnPhoto.setOnClickListener { openInventoryPhotoCapture(item) }
        bindTechnikIcon(img, item.category, item.name, item.iconUrl)
        name.text = item.name.ifBlank { getString(R.string.nav_technik) }
        // A blank or whitespace-only category name falls through to technikCategoryLabel; for
        // example, "  " trims to "", and ifEmpty turns that into null.
        cat.text = item.inventoryCategoryName?.trim()?.ifEmpty { null } ?: technikCategoryLabel(item.category)
        // mutate() gives this view its own copy of the drawable, so recoloring the chip does not
        // change other views that share the same background resource.
        val bg = cat.background?.mutate()
        if (bg is GradientDrawable) {
            bg.setColor(technikCategoryColor(item.category))
        } else {
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // A corner radius far larger than the chip's height rounds both ends fully, giving
                // a pill shape.
                cornerRadius = 999f
                setColor(technikCategoryColor(item.category))
            }
            cat.background = drawable
        }

        // A missing or blank custody label is shown as the literal "Lager", and isStored below
        // compares against that same literal.
        val custodyText = item.custodyLabel?.trim()?.ifBlank { null } ?: "Lager"
        custody.visibility = View.VISIBLE
        custody.text = getString(R.string.inventar_custody, custodyText)

        val standardText = item.standardLabel?.trim()?.ifBlank { null }
        if (standardText != null) {
            standard.visibility = View.VISIBLE
            standard.text = getString(R.string.inventar_standard, standardText)
        } else {
            standard.visibility = View.VISIBLE
            standard.text = getString(R.string.inventar_standard_none)
        }

        // invText is always non-null (empty when there is no number). It drives the data-matrix
        // image, the print button and the text passed to the actions sheet.
        val invText = item.inventoryNumber?.trim().orEmpty()
        invNo.text = invText.ifBlank { "—" }
        if (invText.isNotEmpty()) {
            // The code is encoded at 256 pixels. A null result hides the image instead of showing
            // an empty frame.
            val matrix = InventoryQrHelper.encodeBitmap(invText, 256)
            if (matrix != null) {
                invDm.visibility = View.VISIBLE
                invDm.setImageBitmap(matrix)
            } else {
                invDm.visibility = View.GONE
            }
        } else {
            invDm.visibility = View.GONE
        }
        serial.text = getString(R.string.technik_serial, item.serialNumber?.takeIf { it.isNotBlank() } ?: "—")
        purchase.text = getString(R.string.technik_purchase, item.purchaseDate?.let { formatDeDateFull(it) } ?: "—")
        age.text = getString(R.string.technik_age, item.purchaseDate?.let { formatEquipmentAge(it) } ?: "—")
        val lastService = item.lastServiceDate?.let { formatDeDateFull(it) } ?: "—"
        // The two formatted strings are joined directly, so any separator must come from the
        // resources themselves. For example, with no service date the first part gets "—" and the
        // second part still shows serviceIntervalMonths.
        service.text = getString(R.string.technik_service, lastService) +
            getString(R.string.technik_service_interval, item.serviceIntervalMonths)

        if (item.accessories.isNotEmpty()) {
            accessories.visibility = View.VISIBLE
            // Each accessory becomes one line. For example, serial "A1" and a blank inventory
            // number give meta = ["S/N A1"], so the line is technik_acc_line(name) followed by
            // technik_acc_meta("S/N A1"). With neither value, no meta text is added.
            val block = item.accessories.joinToString("\n") { acc ->
                val meta = buildList {
                    acc.serial?.takeIf { it.isNotBlank() }?.let { add("S/N $it") }
                    acc.inventoryNumber?.takeIf { it.isNotBlank() }?.let { add("Inv. $it") }
                }
                val metaText = if (meta.isEmpty()) "" else getString(R.string.technik_acc_meta, meta.joinToString(" · "))
                getString(R.string.technik_acc_line, acc.name) + metaText
            }
            accessories.text = getString(R.string.technik_accessories, block)
        } else {
            accessories.visibility = View.GONE
        }

        if (!item.notes.isNullOrBlank()) {
            notes.visibility = View.VISIBLE
            notes.text = getString(R.string.technik_notes, item.notes)
        } else {
            notes.visibility = View.GONE
        }

        // Date and employee are each optional. With both present, the result is "<date> ·
        // <employee>", and with neither present the row is hidden.
        val usageBits = mutableListOf<String>()
        item.lastUsageDate?.let { usageBits.add(formatDeDateFull(it)) }
        item.lastUsageEmployee?.let { usageBits.add(it) }
        if (usageBits.isNotEmpty()) {
            lastUsage.visibility = View.VISIBLE
            lastUsage.text = getString(R.string.technik_usage, usageBits.joinToString(" · "))
        } else {
            lastUsage.visibility = View.GONE
        }

        // The item counts as in storage if custodyLocation is blank or "storage", or if the
        // displayed label is "Lager". For example, custodyLocation "vehicle" with a blank label
        // still counts as stored, so the return button stays hidden.
        val isStored = item.custodyLocation.isNullOrBlank() || item.custodyLocation == "storage" ||
            custodyText.equals("Lager", ignoreCase = true)
        val btnAssign = dv.findViewById<MaterialButton>(R.id.btnTechnikQuickAssign)
        val btnReturn = dv.findViewById<MaterialButton>(R.id.btnTechnikQuickReturn)
        val btnPrint = dv.findViewById<MaterialButton>(R.id.btnTechnikQuickPrint)
        val btnQuickPhoto = dv.findViewById<MaterialButton>(R.id.btnTechnikQuickPhoto)
        val btnMore = dv.findViewById<MaterialButton>(R.id.btnTechnikQuickMore)
        btnAssign.visibility = if (canManage) View.VISIBLE else View.GONE
        btnReturn.visibility = if (canManage && !isStored) View.VISIBLE else View.GONE
        btnPrint.visibility = if (invText.isNotEmpty()) View.VISIBLE else View.GONE
        btnQuickPhoto.visibility = if (canManage) View.VISIBLE else View.GONE
        btnQuickPhoto.text = if (item.photoUrl.isNullOrBlank()) {
            getString(R.string.inventar_photo_add)
        } else {
            getString(R.string.inventar_photo_change)
        }
        btnAssign.setOnClickListener { assignInventoryTarget(item) }
        btnReturn.setOnClickListener { returnInventoryToStorage(item) }
        btnPrint.setOnClickListener {
            printInventoryLabelSmart(invText, item.name)
        }
        btnQuickPhoto.setOnClickListener { openInventoryPhotoCapture(item) }
        // The overflow sheet gets the same invText and canManage values, so its options follow the
        // same rules as the quick buttons.
        btnMore.setOnClickListener { showInventoryActionsSheet(item, invText, canManage) }

        val b = AlertDialog.Builder(this).setView(dv)
        val title = item.name.ifBlank { getString(R.string.nav_technik) }
        b.setTitle(title).setNegativeButton(R.string.technik_close, null).create().show()
    }


    /**
     * Resolves photoUrl against the configured API base URL and shows either the image or the
     * empty placeholder. The resolved URL is written to image.tag before the download starts. The
     * download thread uses 8-second connect and read timeouts. Any exception, such as a network
     * error or a malformed URL, switches the view to the empty state.
     */
    private fun bindInventoryDetailPhoto(image: ImageView, empty: View, photoUrl: String?) {
        val url = NetDateApiClient.absoluteMediaUrl(FolderPrefs.getApiBaseUrl(this), photoUrl)
        if (url.isNullOrBlank()) {
            image.visibility = View.GONE
            image.setImageDrawable(null)
            image.isClickable = false
            empty.visibility = View.VISIBLE
            return
        }
        empty.visibility = View.GONE
        image.visibility = View.VISIBLE
        image.isClickable = true
        image.tag = url
        // A placeholder icon stays visible while the download runs and also remains if decoding
        // returns null.
        image.setImageResource(R.drawable.ic_technik_other)
        Thread {
            var bitmap: Bitmap? = null
            val ok = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.instanceFollowRedirects = true
                connection.inputStream.use { stream ->
                    bitmap = BitmapFactory.decodeStream(stream)
                }
                connection.disconnect()
                true
            } catch (_: Exception) {
                false
            }
            runOnUiThread {
                // If the view was bound to a different URL while this thread ran, the result is
                // dropped, so an older download cannot overwrite a newer photo.
                if (image.tag != url) return@runOnUiThread
                // ok only means no exception was thrown. A stream that BitmapFactory cannot decode
                // leaves bitmap null, and the placeholder stays in place rather than the empty
                // state being shown.
                if (ok) {
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap)
                    }
                } else {
                    image.visibility = View.GONE
                    image.isClickable = false
                    empty.visibility = View.VISIBLE
                }
            }
        }.start()
    }


    /**
     * Shows a tap-to-dismiss dialog that fills the window and fetches the image itself instead of
     * reusing the detail view's bitmap. A blank or null title falls back to inventar_photo_title.
     */
    private fun showInventoryPhotoFullscreen(absoluteUrl: String, title: String?) {
        val container = FrameLayout(this).apply {
            // This is a high-alpha black ARGB color, so the photo sits on a dark backdrop; padding
            // is given in raw pixels.
            setBackgroundColor(0xF2000000.toInt())
            setPadding(24, 48, 24, 48)
        }
        val image = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = getString(R.string.inventar_photo_enlarge)
            setImageResource(R.drawable.ic_technik_other)
        }
        container.addView(image)
        val dialog = AlertDialog.Builder(this)
            .setTitle(title?.ifBlank { null } ?: getString(R.string.inventar_photo_title))
            .setView(container)
            .setNegativeButton(R.string.technik_close, null)
            .create()
        image.setOnClickListener { dialog.dismiss() }
        container.setOnClickListener { dialog.dismiss() }
        dialog.show()
        // setLayout is called after show(), when the dialog's window is set up; this stretches the
        // dialog to full screen.
        dialog.window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        )
        Thread {
            var bitmap: Bitmap? = null
            val ok = try {
                val connection = URL(absoluteUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.instanceFollowRedirects = true
                connection.inputStream.use { stream ->
                    bitmap = BitmapFactory.decodeStream(stream)
                }
                connection.disconnect()
                true
            } catch (_: Exception) {
                false
            }
            runOnUiThread {
                // If the user has already closed the dialog, the downloaded bitmap is discarded
                // instead of being set on a view that is no longer shown.
                if (!dialog.isShowing) return@runOnUiThread
                if (ok && bitmap != null) {
                    image.setImageBitmap(bitmap)
                } else {
                    image.setImageResource(R.drawable.ic_technik_other)
                }
            }
        }.start()
    }


    private fun openInventoryPhotoCapture(item: NetDateApiClient.ApiEquipment) {
        if (!FolderPrefs.inventoryCanManage(this)) {
            toast(getString(R.string.inventar_photo_no_permission))
            return
        }
        // Set before launching, so the value is already in place when the result callback runs.
        pendingInventoryPhotoEquipmentId = item.id
        inventoryPhotoLauncher.launch(
            InventoryPhotoActivity.intent(this, item.id, item.name),
        )
    }


    private fun uploadInventoryPhotoFile(equipmentId: Int, file: File) {
        if (!FolderPrefs.inventoryCanManage(this)) {
            // The captured file is deleted on every path, whether the call exits early or finishes
            // uploading, so it never outlives this call.
            file.delete()
            toast(getString(R.string.inventar_photo_no_permission))
            return
        }
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            file.delete()
            return
        }
        toast(getString(R.string.inventar_photo_uploading))
        ioExecutor.execute {
            // Returns a pair: the updated equipment on success, or null together with an optional
            // error message.
            val (eq, err) = NetDateApiClient.uploadInventoryPhoto(
                base, token, equipmentId, file, DeviceInstall.userAgent(this),
            )
            // Deleted on the worker thread before switching to the UI, whatever the outcome.
            file.delete()
            runOnUiThread {
                if (eq != null) {
                    replaceEquipmentInCaches(eq)
                    toast(getString(R.string.inventar_photo_ok))
                    showTechnikDetail(eq)
                } else {
                    toast(err ?: getString(R.string.inventar_photo_fail))
                }
            }
        }
    }


    private fun deleteInventoryPhoto(item: NetDateApiClient.ApiEquipment) {
        if (!FolderPrefs.inventoryCanManage(this)) {
            toast(getString(R.string.inventar_photo_no_permission))
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.inventar_photo_delete)
            .setMessage(R.string.inventar_photo_delete_confirm)
            .setNegativeButton(R.string.technik_close, null)
            .setPositiveButton(R.string.inventar_photo_delete) { _, _ ->
                val base = FolderPrefs.getApiBaseUrl(this)
                // The URL and token are read when the user confirms, not when the dialog opens.
                val token = FolderPrefs.getApiToken(this)
                if (base.isBlank() || token.isBlank()) {
                    toast(getString(R.string.appt_need_login))
                    // This leaves only the button lambda; the dialog still closes as usual.
                    return@setPositiveButton
                }
                ioExecutor.execute {
                    val (eq, err) = NetDateApiClient.deleteInventoryPhoto(
                        base, token, item.id, DeviceInstall.userAgent(this),
                    )
                    runOnUiThread {
                        if (eq != null) {
                            replaceEquipmentInCaches(eq)
                            toast(getString(R.string.inventar_photo_deleted))
                            showTechnikDetail(eq)
                        } else {
                            toast(err ?: getString(R.string.inventar_photo_fail))
                        }
                    }
                }
            }
            .show()
    }


    /**
     * Matches by id in each list and replaces the entry in place; a list that lacks the item is
     * left unchanged rather than extended.
     */
    private fun replaceEquipmentInCaches(eq: NetDateApiClient.ApiEquipment) {
        inventarAllItems.bumpEquipment(eq)
        inventarItems.bumpEquipment(eq)
        inventarSearchItems.bumpEquipment(eq)
        technikItems.bumpEquipment(eq)
        inventarAdapter?.notifyDataSetChanged()
        technikAdapter?.notifyDataSetChanged()
    }


    /**
     * Builds the menu in order. Management entries appear only with canManage, history always
     * appears, and printing needs a non-empty invVal. For example, canManage false with an empty
     * invVal leaves history as the only entry.
     */
    private fun showInventoryActionsSheet(item: NetDateApiClient.ApiEquipment, invVal: String, canManage: Boolean) {
        data class Action(val label: String, val run: () -> Unit)
        val actions = mutableListOf<Action>()
        if (canManage) {
            actions += Action(getString(R.string.inventar_assign)) { assignInventoryTarget(item) }
            actions += Action(getString(R.string.inventar_return)) { returnInventoryToStorage(item) }
            actions += Action(getString(R.string.inventar_edit)) { openInventoryEditDialog(item) }
            /**
             * A non-blank photoUrl switches the label to "change" and adds a separate delete
             * entry.
             */
            val hasPhoto = !item.photoUrl.isNullOrBlank()
            actions += Action(
                if (hasPhoto) getString(R.string.inventar_photo_change)
                else getString(R.string.inventar_photo_add),
            ) { openInventoryPhotoCapture(item) }
            if (hasPhoto) {
                actions += Action(getString(R.string.inventar_photo_delete)) { deleteInventoryPhoto(item) }
            }
        }
        actions += Action(getString(R.string.inventar_history)) { showInventoryHistory(item) }
        if (invVal.isNotEmpty()) {
            actions += Action(getString(R.string.inventar_print_label)) {
                printInventoryLabelSmart(invVal, item.name)
            }
        }
        if (actions.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(R.string.nav_inventar)
            .setItems(actions.map { it.label }.toTypedArray()) { _, which ->
                actions.getOrNull(which)?.run?.invoke()
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }


    private fun assignInventoryTarget(item: NetDateApiClient.ApiEquipment) {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            return
        }
        ioExecutor.execute {
            val result = NetDateApiClient.fetchInventoryAssignees(base, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                // The flow aborts only when the request failed and returned no targets; a failed
                // result that still carries employees or vehicles goes on to offer them.
                if (!result.success && result.employees.isEmpty() && result.vehicles.isEmpty()) {
                    toast(result.error ?: getString(R.string.inventar_no_targets))
                    return@runOnUiThread
                }
                val options = buildList {
                    if (result.employees.isNotEmpty()) {
                        add(getString(R.string.inventar_assign_employee) to { pickInventoryEmployee(item, result.employees) })
                    }
                    if (result.vehicles.isNotEmpty()) {
                        add(getString(R.string.inventar_assign_vehicle) to { pickInventoryVehicle(item, result.vehicles) })
                    }
                }
                if (options.isEmpty()) {
                    toast(getString(R.string.inventar_no_targets))
                    return@runOnUiThread
                }
                // With a single target kind the chooser is skipped. For example, if only vehicles
                // came back, pickInventoryVehicle runs immediately.
                if (options.size == 1) {
                    options[0].second.invoke()
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.inventar_assign)
                        .setItems(options.map { it.first }.toTypedArray()) { _, which ->
                            options.getOrNull(which)?.second?.invoke()
                        }
                        .setNegativeButton(R.string.technik_close, null)
                        .show()
                }
            }
        }
    }


    /**
     * The labels keep the same index as emps, so which maps straight to an employee. getOrNull
     * ignores an out-of-range index without any message.
     */
    private fun pickInventoryEmployee(item: NetDateApiClient.ApiEquipment, emps: List<NetDateApiClient.InvEmployeeOption>) {
        val labels = emps.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.inventar_assign_employee)
            .setItems(labels) { _, which ->
                val e = emps.getOrNull(which) ?: return@setItems
                // Passes only the employee id, so toVehicleId stays null for this checkout.
                checkoutInventory(item, toEmployeeId = e.id, targetLabel = e.name)
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }


    /**
     * Mirrors pickInventoryEmployee, but the chosen vehicle becomes the target and toEmployeeId
     * stays null.
     */
    private fun pickInventoryVehicle(item: NetDateApiClient.ApiEquipment, vehs: List<NetDateApiClient.InvVehicleOption>) {
        val labels = vehs.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.inventar_assign_vehicle)
            .setItems(labels) { _, which ->
                val v = vehs.getOrNull(which) ?: return@setItems
                checkoutInventory(item, toVehicleId = v.id, targetLabel = v.name)
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }


    /**
     * Callers pass exactly one of the two target ids. targetLabel is used only in the success
     * toast.
     */
    private fun checkoutInventory(
        item: NetDateApiClient.ApiEquipment,
        toEmployeeId: Int? = null,
        toVehicleId: Int? = null,
        targetLabel: String,
    ) {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        ioExecutor.execute {
            // A non-null updated means success. Otherwise err holds the server message, or a
            // generic failure text is used when err is null.
            val (updated, err) =
                NetDateApiClient.inventoryCheckout(base, token, item.id, toEmployeeId, toVehicleId, userAgent = DeviceInstall.userAgent(this))
            runOnUiThread {
                if (updated != null) {
                    toast(getString(R.string.inventar_assigned_ok, targetLabel))
                    showTechnikDetail(updated)
                    // Inventory section is open: reload its list
                    if (currentSection == 9) {
                        // Keeps the visible list in step with the new assignment, using whichever
                        // list mode is active.
                        if (inventarSearchQuery.isNotBlank()) runInventarLiveSearch(force = true) else refreshInventarPanel(force = true)
                    }
                } else {
                    toast(err ?: getString(R.string.inventar_action_fail))
                }
            }
        }
    }


    private fun returnInventoryToStorage(item: NetDateApiClient.ApiEquipment) {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        // With a blank URL or token, the method stops before any confirmation dialog appears.
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            return
        }
        AlertDialog.Builder(this)
            .setMessage(R.string.inventar_return_confirm)
            .setPositiveButton(R.string.inventar_return) { _, _ ->
                ioExecutor.execute {
                    val (updated, err) =
                        NetDateApiClient.inventoryCheckin(base, token, item.id, DeviceInstall.userAgent(this))
                    runOnUiThread {
                        if (updated != null) {
                            toast(getString(R.string.inventar_returned_ok))
                            showTechnikDetail(updated)
                        } else {
                            toast(err ?: getString(R.string.inventar_action_fail))
                        }
                    }
                }
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }


    private fun openInventoryLookupFlow() {
        // Inventory panel already built: jump there and focus its search field
        if (::edtInventarSearch.isInitialized) {
            enterJnwtArea(9)
            edtInventarSearch.requestFocus()
            return
        }
        // Used only when the panel doesn't exist yet: a one-line dialog asks for the inventory
        // number.
        val input = EditText(this).apply {
            hint = getString(R.string.inventar_number_hint)
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            setSingleLine(true)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.nav_inventar)
            .setMessage(R.string.inventar_lookup_msg)
            .setView(input)
            .setPositiveButton(R.string.inventar_lookup) { _, _ ->
                val query = input.text?.toString()?.trim().orEmpty()
                // Input that is blank after trimming closes the dialog without a lookup.
                if (query.isEmpty()) return@setPositiveButton
                lookupInventoryNumber(query)
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }


    private fun showInventoryHistory(item: NetDateApiClient.ApiEquipment) {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            return
        }
        ioExecutor.execute {
            // The result carries success, error and movements. The UI callback checks them in that
            // order.
            val result = NetDateApiClient.fetchInventoryMovements(base, token, item.id, DeviceInstall.userAgent(this))
            runOnUiThread {
                if (!result.success) {
                    toast(result.error ?: getString(R.string.inventar_history_fail))
                    return@runOnUiThread
                }
                // A successful call with no movements shows a short message instead of an empty
                // list.
                if (result.movements.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.inventar_history)
                        .setMessage(R.string.inventar_history_empty)
                        .setPositiveButton(R.string.technik_close, null)
                        .show()
                    return@runOnUiThread
                }
                // Each movement becomes one multi-line entry: the action with its from and to
                // labels, then an optional time line and an optional author line.
                val labels = result.movements.map { m ->
                    val action = when (m.action) {
                        "checkout" -> getString(R.string.inventar_assign).removeSuffix("…")
                        "checkin" -> getString(R.string.inventar_return)
                        else -> m.action
                    }
                    // Turns an ISO-style timestamp into "date hours:minutes" by replacing T with a
                    // space and keeping 16 characters. A null timestamp leaves the time line out.
                    val at = m.createdAt?.replace('T', ' ')?.take(16).orEmpty()
                    val by = m.createdByName?.trim().orEmpty()
                    buildString {
                        append(getString(R.string.inventar_history_line, action, m.fromLabel, m.toLabel))
                        if (at.isNotEmpty()) append('\n').append(at)
                        if (by.isNotEmpty()) append('\n').append(getString(R.string.inventar_history_by, by))
                    }
                }.toTypedArray()
                // The list has a null item listener, so it is for reading only.
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.inventar_history) + " · " + item.name)
                    .setItems(labels, null)
                    .setPositiveButton(R.string.technik_close, null)
                    .show()
            }
        }
    }


    private fun openInventoryEditDialog(item: NetDateApiClient.ApiEquipment) {
        // Users without manage rights get no dialog and no message.
        if (!FolderPrefs.inventoryCanManage(this)) return
        // Converts 16 dp to pixels. For example, density 2.0 gives 32 px, and the top padding is
        // half of that.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        // Appends a muted label and its field to root. Fields therefore appear in the order this
        // helper is called.
        fun labeledField(labelRes: Int, value: String, multiLine: Boolean = false): EditText {
            val tv = TextView(this)
            tv.text = getString(labelRes)
            tv.setTextColor(ContextCompat.getColor(this, R.color.nd_muted))
            tv.textSize = 12f
            root.addView(tv)
            val et = EditText(this).apply {
                setText(value)
                // Notes get at least two lines. Every other field is single-line.
                if (!multiLine) setSingleLine(true) else minLines = 2
            }
            root.addView(et)
            return et
        }
        val nameEdt = labeledField(R.string.inventar_edit_name, item.name)
        val serialEdt = labeledField(R.string.inventar_edit_serial, item.serialNumber.orEmpty())
        val notesEdt = labeledField(R.string.inventar_edit_notes, item.notes.orEmpty(), true)
        val catLabel = TextView(this).apply {
            text = getString(R.string.inventar_edit_category)
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nd_muted))
            textSize = 12f
            setPadding(0, pad / 2, 0, 0)
        }
        root.addView(catLabel)
        // Index 0 is always the "no category" entry with a null category. Cached categories follow
        // in cache order.
        val catOptions = mutableListOf<Pair<NetDateApiClient.InventoryCategory?, String>>(null to getString(R.string.inventar_cat_none))
        inventarCategories.forEach { cat -> catOptions.add(cat to cat.name) }
        // No categories cached yet: load them in the background for next time
        if (inventarCategories.isEmpty()) {
            val base = FolderPrefs.getApiBaseUrl(this)
            val token = FolderPrefs.getApiToken(this)
            if (base.isNotBlank() && token.isNotBlank()) {
                ioExecutor.execute {
                    val r = NetDateApiClient.fetchInventoryCategories(base, token, DeviceInstall.userAgent(this))
                    if (r.success) {
                        runOnUiThread {
                            inventarCategories = r.items
                            rebuildInventarFilterChips()
                        }
                    }
                }
            }
        }
        val spinner = Spinner(this)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, catOptions.map { it.second })
        // Matches by id. An item with a null category matches the null entry at index 0. An id
        // missing from the cache gives -1, which falls back to 0.
        val selIdx = catOptions.indexOfFirst { it.first?.id == item.inventoryCategoryId }
        spinner.setSelection(if (selIdx >= 0) selIdx else 0)
        root.addView(spinner)
        AlertDialog.Builder(this)
            .setTitle(R.string.inventar_edit)
            .setView(root)
            .setPositiveButton(R.string.inventar_edit_save) { _, _ ->
                val name = nameEdt.text?.toString()?.trim().orEmpty()
                // An empty name stops the save. The dialog still closes, because the positive
                // button always dismisses it.
                if (name.isEmpty()) {
                    toast(getString(R.string.inventar_not_found))
                    return@setPositiveButton
                }
                val base = FolderPrefs.getApiBaseUrl(this)
                val token = FolderPrefs.getApiToken(this)
                ioExecutor.execute {
                    // Serial and notes are sent trimmed and can be empty strings. Choosing "no
                    // category" sends a null category id.
                    val (updated, err) = NetDateApiClient.updateInventoryEquipment(
                        base, token, item.id,
                            name = name,
                            serialNumber = serialEdt.text?.toString()?.trim(),
                            notes = notesEdt.text?.toString()?.trim(),
                            inventoryCategoryId = catOptions.getOrNull(spinner.selectedItemPosition)?.first?.id,
                        userAgent = DeviceInstall.userAgent(this),
                    )
                    runOnUiThread {
                        if (updated != null) {
                            toast(getString(R.string.inventar_edit_saved))
                            showTechnikDetail(updated)
                            // Reloads the list after every successful edit, whatever section is
                            // open, using the live search when a query is set.
                            if (inventarSearchQuery.isNotBlank()) runInventarLiveSearch(force = true) else refreshInventarPanel(force = true)
                        } else {
                            toast(err ?: getString(R.string.upd_fail))
                        }
                    }
                }
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }


    /**
     * Confirm handler for the edit dialog: it reads the dialog's fields, sends the update in the
     * background, and on success shows the updated item and refreshes whichever inventory list is
     * active.
     */
    private fun openInventoryEditDialogConfirm(
        edtName: EditText,
        activity: MainActivity,
        categories: List<Pair<NetDateApiClient.InventoryCategory?, *>>,
        spnCat: Spinner,
        item: NetDateApiClient.ApiEquipment,
        edtLoc: EditText,
        edtSerial: EditText,
        _d: DialogInterface,
        _w: Int
    ) {
                            val name = edtName.text?.toString()?.trim().orEmpty()
                            // A name that is empty after trimming stops here with a toast, and no
                            // request is sent.
                            if (name.isEmpty()) {
                                activity.toast(activity.getString(R.string.inventar_edit_name))
                                return
                            }
                            val save = activity
                            val base = FolderPrefs.getApiBaseUrl(save)
                            val token = FolderPrefs.getApiToken(save)
                            // If the spinner position is out of range, or the selected entry has
                            // no category, categoryId is null.
                            val catId = categories.getOrNull(spnCat.selectedItemPosition)?.first?.id
                            activity.ioExecutor.execute {
                                // The call returns a pair: the updated item on success, otherwise
                                // null together with an optional error text.
                                val (updated, err) = NetDateApiClient.updateInventoryEquipment(
                                    baseUrl = base,
                                    token = token,
                                    id = item.id,
                                    name = name,
                                    location = edtLoc.text?.toString(),
                                    serialNumber = edtSerial.text?.toString(),
                                    notes = item.notes,
                                    categoryId = catId,
                                    userAgent = DeviceInstall.userAgent(activity)
                                )
                                activity.runOnUiThread {
                                    if (updated != null) {
                                        activity.toast(activity.getString(R.string.inventar_edit_ok))
                                        activity.showTechnikDetail(updated)
                                        // Example: in section 9 with the query "drill", the search
                                        // is rerun with force; with a blank query, the panel is
                                        // reloaded instead.
                                        if (activity.currentSection == 9) {
                                            if (activity.inventarSearchQuery.isNotBlank()) {
                                                activity.runInventarLiveSearch(force = true)
                                            } else {
                                                activity.refreshInventarPanel(force = true)
                                            }
                                        }
                                    } else {
                                        // The server's error text is preferred; the generic
                                        // failure string is used only when none came back.
                                        activity.toast(err ?: activity.getString(R.string.inventar_action_fail))
                                    }
                                }
                            }
    }


    private fun handleInventoryShortcut(intent: Intent?) {
        val action = intent?.action ?: return
        // Only the two custom shortcut actions are handled; every other intent passes through
        // untouched.
        if (action != "de.valrenia.montageablage.INVENTORY_SCAN" && action != "de.valrenia.montageablage.INVENTORY_SEARCH") {
            return
        }
        // Resetting the action to ACTION_MAIN means a later pass over the same intent no longer
        // matches, so the shortcut runs only once.
        intent.action = Intent.ACTION_MAIN
        pendingInventoryShortcut = action
        // Posting defers the work until the decor view's queue reaches it, after the current
        // lifecycle call has returned.
        window.decorView.post { consumePendingInventoryShortcut() }
    }


    private fun consumePendingInventoryShortcut() {
        val pending = pendingInventoryShortcut ?: return
        // The field is cleared before acting, so a repeated post cannot run the same shortcut
        // twice.
        pendingInventoryShortcut = null
        enterJnwtArea(9)
        when (pending) {
            "de.valrenia.montageablage.INVENTORY_SCAN" -> {
                // The scanner is launched in a further post after the area switch, and any launch
                // exception becomes a toast instead of a crash.
                window.decorView.post {
                    try {
                        inventoryScanLauncher.launch(InventoryBarcodeScanActivity.intent(this))
                    } catch (_: Exception) {
                        toast(getString(R.string.inventar_scan_fail))
                    }
                }
            }
            "de.valrenia.montageablage.INVENTORY_SEARCH" -> {
                // The lateinit search field may not be set yet; in that case the search shortcut
                // only switches the area.
                if (::edtInventarSearch.isInitialized) {
                    edtInventarSearch.requestFocus()
                    (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
                        edtInventarSearch,
                        InputMethodManager.SHOW_IMPLICIT
                    )
                }
            }
        }
    }


    private fun lookupInventoryNumber(inventoryNumber: String) {
        val ctx = this
        val base = FolderPrefs.getApiBaseUrl(ctx)
        val token = FolderPrefs.getApiToken(ctx)
        // Without a base URL or a token, the login hint is shown and nothing is queued.
        if (base.isBlank() || token.isBlank()) {
            toast(getString(R.string.appt_need_login))
            return
        }
        ioExecutor.execute {
            val result = NetDateApiClient.inventoryLookup(
                baseUrl = base,
                token = token,
                inventoryNumber = inventoryNumber,
                userAgent = DeviceInstall.userAgent(ctx)
            )
            runOnUiThread {
                // A failed request shows the server error or the generic failure text and stops;
                // the three branches below handle a successful response.
                if (!result.success) {
                    toast(result.error ?: getString(R.string.inventar_action_fail))
                    return@runOnUiThread
                }
                when {
                    // Found: the detail is shown, and the inventory panel is reloaded without
                    // force if section 9 is active.
                    result.found && result.equipment != null -> {
                        showTechnikDetail(result.equipment)
                        if (currentSection == 9) {
                            refreshInventarPanel()
                        }
                    }
                    // Not found, and the user may not manage inventory: only a not-found toast is
                    // shown.
                    !FolderPrefs.inventoryCanManage(ctx) -> {
                        toast(getString(R.string.inventar_not_found))
                    }
                    else -> {
                        // The server's echoed number is preferred; if it comes back blank, the
                        // scanned string, for example "A-102", is offered instead.
                        promptQuickCreate(result.inventoryNumber.ifBlank { inventoryNumber })
                    }
                }
            }
        }
    }


    /**
     * Builds a menu of follow-up actions after a scan. Each label is paired with its callback, so
     * the index the dialog reports selects the matching action directly.
     */
    private fun showInventoryScanNextSteps(item: NetDateApiClient.ApiEquipment) {
        val ctx = this
        val canManage = FolderPrefs.inventoryCanManage(ctx)
        val inv = item.inventoryNumber?.trim().orEmpty()
        // The item counts as in storage when custodyLocation is null, blank or "storage", or when
        // the label equals "Lager" in any case; the return option is offered only otherwise.
        val inStorage = item.custodyLocation.isNullOrBlank()
            || item.custodyLocation == "storage"
            || item.custodyLabel.equals("Lager", ignoreCase = true)
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        actions.add(getString(R.string.inventar_scan_show_detail) to { showTechnikDetail(item) })
        if (canManage) {
            actions.add(getString(R.string.inventar_assign) to { assignInventoryTarget(item) })
            if (!inStorage) {
                actions.add(getString(R.string.inventar_return) to { returnInventoryToStorage(item) })
            }
            // The label switches between change and add depending on whether a photo URL is
            // already present.
            val photoLabel = if (!item.photoUrl.isNullOrBlank()) {
                getString(R.string.inventar_photo_change)
            } else {
                getString(R.string.inventar_photo_add)
            }
            actions.add(photoLabel to { openInventoryPhotoCapture(item) })
        }
        // Printing is offered to any user, but only when the trimmed inventory number is not
        // empty.
        if (inv.isNotEmpty()) {
            actions.add(getString(R.string.inventar_print_label) to {
                printInventoryLabelSmart(inv, item.name)
            })
        }
        // When the item's name is blank, a generic title is used instead.
        AlertDialog.Builder(ctx)
            .setTitle(item.name.ifBlank { getString(R.string.inventar_scan_next_title) })
            .setMessage(R.string.inventar_scan_next_hint)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which ->
                actions.getOrNull(which)?.second?.invoke()
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }


    /**
     * Asks for a name and creates a new item for an unknown inventory number, offering a prefilled
     * default name.
     */
    private fun promptQuickCreate(inventoryNumber: String) {
        val ctx = this
        val edtName = EditText(ctx).apply {
            setText(getString(R.string.inventar_quick_name_default, inventoryNumber))
            setSingleLine()
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.inventar_quick_create)
            .setMessage(getString(R.string.inventar_quick_create_msg, inventoryNumber))
            .setView(edtName)
            .setPositiveButton(R.string.inventar_create) { _, _ ->
                val name = edtName.text?.toString()?.trim().orEmpty()
                // An empty name just closes the dialog, with no request and no message.
                if (name.isEmpty()) return@setPositiveButton
                val base = FolderPrefs.getApiBaseUrl(ctx)
                val token = FolderPrefs.getApiToken(ctx)
                ioExecutor.execute {
                    val (item, err) = NetDateApiClient.inventoryQuickCreate(
                        baseUrl = base,
                        token = token,
                        inventoryNumber = inventoryNumber,
                        name = name,
                        userAgent = DeviceInstall.userAgent(ctx)
                    )
                    runOnUiThread {
                        if (item != null) {
                            toast(getString(R.string.inventar_created_ok))
                            showTechnikDetail(item)
                            // A label is printed automatically only when the created item carries
                            // a non-blank number; the number the server returned is used, not the
                            // one typed in.
                            item.inventoryNumber?.takeIf { it.isNotBlank() }?.let { code ->
                                printInventoryLabelSmart(code, item.name)
                            }
                        } else {
                            toast(err ?: getString(R.string.inventar_action_fail))
                        }
                    }
                }
            }
            .setNegativeButton(R.string.technik_close, null)
            .show()
    }


    private fun refreshTechnikFromInventoryMine() {
        enterJnwtArea(8)
        val ctx = this
        val base = FolderPrefs.getApiBaseUrl(ctx)
        val token = FolderPrefs.getApiToken(ctx)
        // Missing credentials end here silently, without starting the refresh spinner.
        if (base.isBlank() || token.isBlank()) {
            return
        }
        swipeTechnik.isRefreshing = true
        ioExecutor.execute {
            val inventoryMine = NetDateApiClient.fetchInventoryMine(base, token, DeviceInstall.userAgent(ctx))
            // A map keyed by id merges the two lists. Equipment items go in first and inventory
            // items then overwrite duplicates: if id 7 is in both lists, it keeps its position
            // from the equipment list but takes its data from the inventory list.
            val combinedById = LinkedHashMap<Int, NetDateApiClient.ApiEquipment>()
            val fromEquipment = NetDateApiClient.fetchMyEquipment(base, token, DeviceInstall.userAgent(ctx))
            if (fromEquipment.success) {
                fromEquipment.items.forEach { combinedById[it.id] = it }
            }
            if (inventoryMine.success) {
                inventoryMine.items.forEach { combinedById[it.id] = it }
            }
            runOnUiThread {
                // The spinner stops whether or not either request succeeded.
                swipeTechnik.isRefreshing = false
                technikItems.clear()
                technikItems.addAll(combinedById.values)
                applyTechnikFilter()
                // The toast appears only when the merged list is empty. It shows the inventory
                // error first, then the equipment error, and the empty text if both requests
                // succeeded with no items.
                if (combinedById.isEmpty()) {
                    toast(inventoryMine.error ?: fromEquipment.error ?: getString(R.string.technik_empty))
                }
            }
        }
    }


    /**
     * Only the first 10 characters are parsed, so a timestamp such as "2021-03-15T08:00" works.
     * With today at 2023-05-20 that gives 2 years 2 months, shown as "2 J. 2 Mon.". A future date
     * makes both parts negative, which are clamped to 0 and show "< 1 Mon.". Unparseable input
     * shows "—".
     */
    private fun formatEquipmentAge(isoDate: String): String {
        return try {
            val start = java.time.LocalDate.parse(isoDate.take(10))
            val now = java.time.LocalDate.now()
            val period = java.time.Period.between(start, now)
            val y = period.years.coerceAtLeast(0)
            val m = period.months.coerceAtLeast(0)
            when {
                y > 0 && m > 0 -> "$y J. $m Mon."
                y > 0 -> "$y J."
                m > 0 -> "$m Mon."
                else -> "< 1 Mon."
            }
        } catch (_: Exception) {
            "—"
        }
    }


    /**
     * The mode is stored before applyKfzFilter runs, because the filter reads kfzFilterMode.
     * Exactly one chip ends up checked.
     */
    private fun setKfzFilter(mode: Int) {
        kfzFilterMode = mode
        chipKfzAll.isChecked = mode == 0
        chipKfzVehicles.isChecked = mode == 1
        chipKfzTrailers.isChecked = mode == 2
        chipKfzWarnings.isChecked = mode == 3
        applyKfzFilter()
    }


    private fun vehicleHasWarning(v: NetDateApiClient.ApiVehicle): Boolean {
        if (v.id in kfzWarningIds) return true
        return warningReasonsFor(v).isNotEmpty()
    }


    /**
     * Checks run in a fixed order: odometer, inspection date, service date, then service
     * kilometres. Any entry may add a reason.
     */
    private fun warningReasonsFor(v: NetDateApiClient.ApiVehicle): List<String> {
        kfzWarningReasons[v.id]?.let { if (it.isNotEmpty()) return it }
        val reasons = mutableListOf<String>()
        if (!v.isTrailer) {
            // A missing-kilometres warning needs both the reading and its date to be absent.
            // Trailers are never checked for odometer data.
            if (v.odometerKm == null && v.odometerReadAt.isNullOrBlank()) {
                reasons.add(getString(R.string.kfz_warn_no_km))
            }
            if (!v.odometerReadAt.isNullOrBlank()) {
                try {
                    val read = java.time.LocalDate.parse(v.odometerReadAt.take(10))
                    val days = java.time.temporal.ChronoUnit.DAYS.between(
                        read,
                        java.time.LocalDate.now(),
                    ).toInt()
                    // A reading dated 400 days ago adds the stale warning with 400 as its
                    // argument. An unparseable date adds nothing.
                    if (days > 365) {
                        reasons.add(getString(R.string.kfz_warn_km_stale, days))
                    }
                } catch (_: Exception) {
                }
            }
        }
        // The days value is null when the date is missing or unparseable, so no warning is added.
        // For example, 30 days left gives "soon" and -3 gives "overdue".
        dueInfoForIso(v.nextTuvDate).days?.let { d ->
            if (d <= 45) {
                reasons.add(
                    if (d < 0) getString(R.string.kfz_warn_tuv_overdue)
                    else getString(R.string.kfz_warn_tuv_soon),
                )
            }
        }
        dueInfoForIso(v.nextServiceDate).days?.let { d ->
            if (d <= 45) {
                reasons.add(
                    if (d < 0) getString(R.string.kfz_warn_service_overdue)
                    else getString(R.string.kfz_warn_service_soon),
                )
            }
        }
        val next = v.nextServiceKm
        val odo = v.odometerKm
        // With next 150000 and odometer 148500, 1500 km remain, so the "soon" warning shows 1500.
        // At 150000 or beyond, remain is 0 or less and the entry is overdue.
        if (!v.isTrailer && next != null && odo != null) {
            val remain = next - odo
            if (remain <= 0) {
                reasons.add(getString(R.string.kfz_warn_service_km_overdue))
            } else if (remain <= 2000) {
                reasons.add(getString(R.string.kfz_warn_service_km_soon, remain))
            }
        }
        // Duplicate texts, such as identical strings from two checks, appear only once.
        return reasons.distinct()
    }


    private fun applyKfzFilter() {
        kfzItems.clear()
        val filtered = kfzAllItems.filter { v ->
            when (kfzFilterMode) {
                1 -> !v.isTrailer
                2 -> v.isTrailer
                3 -> vehicleHasWarning(v)
                else -> true
            }
        }
        kfzItems.addAll(filtered)
        // The adapter may still be null before the list is set up; in that case only the data and
        // visibility change.
        kfzAdapter?.notifyDataSetChanged()
        val empty = kfzItems.isEmpty()
        txtKfzEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        if (empty) {
            // This tells apart having no entries at all from a filter that matched none of them.
            txtKfzEmpty.text = if (kfzAllItems.isEmpty()) {
                getString(R.string.kfz_empty)
            } else {
                getString(R.string.kfz_filter_empty)
            }
        }
        listKfz.visibility = if (empty) View.GONE else View.VISIBLE
    }


    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()


    /**
     * A null or unknown status falls back to the available label. fleetStatusColor uses the same
     * rule with the ok color.
     */
    private fun fleetStatusLabel(status: String?): String = when (status) {
        "workshop" -> getString(R.string.kfz_status_workshop)
        "defective" -> getString(R.string.kfz_status_defective)
        else -> getString(R.string.kfz_status_available)
    }


    private fun fleetStatusColor(status: String?): Int = when (status) {
        "workshop" -> getColor(R.color.nd_warn)
        "defective" -> getColor(R.color.nd_danger)
        else -> getColor(R.color.nd_ok)
    }


    private fun formatKm(km: Int?): String {
        if (km == null) return getString(R.string.kfz_km_none)
        // German grouping uses dots, so 123456 becomes "123.456 km".
        val formatted = String.format(java.util.Locale.GERMANY, "%,d", km)
        return "$formatted km"
    }


    private fun formatDeDateFull(iso: String?): String {
        // The literal text "null" is treated like a missing value.
        if (iso.isNullOrBlank() || iso.equals("null", ignoreCase = true)) return "—"
        val date = iso.take(10)
        // Input whose first 10 characters are not yyyy-MM-dd is returned unchanged.
        // "2024-07-01T10:00" becomes "01.07.2024".
        if (!date.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return iso
        val parts = date.split("-")
        return "${parts[2]}.${parts[1]}.${parts[0]}"
    }


    /**
     * This is the reverse of the German format. "5.3.2024" becomes "2024-03-05", and empty or "—"
     * becomes "". Any other text comes back trimmed but otherwise unchanged.
     */
    private fun parseDeOrIsoDate(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty() || s == "—") return ""
        if (s.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return s
        Regex("^(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})$").matchEntire(s)?.let { m ->
            val d = m.groupValues[1].toInt().toString().padStart(2, '0')
            val mo = m.groupValues[2].toInt().toString().padStart(2, '0')
            return "${m.groupValues[3]}-$mo-$d"
        }
        return s
    }


    private fun dueInfoForIso(iso: String?): DueInfo {
        // Unlike the other helpers, the whole string must be yyyy-MM-dd, so a trailing time
        // component is treated as missing.
        if (iso.isNullOrBlank() || !iso.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            return DueInfo(null, "—", getColor(R.color.nd_muted))
        }
        return try {
            val due = java.time.LocalDate.parse(iso)
            val today = java.time.LocalDate.now()
            // The count is positive when the due date lies in the future.
            val days = java.time.temporal.ChronoUnit.DAYS.between(today, due).toInt()
            when {
                days < 0 -> DueInfo(days, getString(R.string.kfz_due_overdue), getColor(R.color.nd_danger))
                days == 0 -> DueInfo(0, getString(R.string.kfz_due_today), getColor(R.color.nd_warn))
                days <= 45 -> DueInfo(days, getString(R.string.kfz_due_days, days), getColor(R.color.nd_warn))
                else -> DueInfo(days, getString(R.string.kfz_due_ok), getColor(R.color.nd_ok))
            }
        } catch (_: Exception) {
            // Strings that match the pattern but are not real dates, such as month 13, end up here
            // and show the raw text in muted color.
            DueInfo(null, iso, getColor(R.color.nd_muted))
        }
    }


    private fun bindTuvDisc(
        sticker: TuvInspectionSticker,
        hintTv: TextView,
        iso: String?,
        hideIfMissing: View? = null,
    ) {
        // When the date is missing, the optional extra view is hidden and the sticker is cleared,
        // so a reused view shows nothing stale.
        if (iso.isNullOrBlank() || !iso.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            hideIfMissing?.visibility = View.GONE
            sticker.setDueDateIso(null)
            hintTv.text = "—"
            hintTv.setTextColor(getColor(R.color.nd_muted))
            return
        }
        hideIfMissing?.visibility = View.VISIBLE
        sticker.setDueDateIso(iso)
        val info = dueInfoForIso(iso)
        hintTv.text = buildString {
            append(formatDeDateFull(iso))
            // The status label is appended after the German date only when it is a real label and
            // not the dash placeholder.
            if (info.label != "—") {
                append(" · ")
                append(info.label)
            }
        }
        hintTv.setTextColor(info.color)
    }


    private fun bindKfzCard(view: View, v: NetDateApiClient.ApiVehicle) {
        view.findViewById<TextView>(R.id.txtKfzName).text = buildString {
            append(v.name.ifBlank { "Fahrzeug #${v.id}" })
            if (v.isTrailer) append(" · ").append(getString(R.string.kfz_trailer))
        }
        val statusTv = view.findViewById<TextView>(R.id.txtKfzStatus)
        statusTv.text = fleetStatusLabel(v.fleetStatus)
        // mutate() lets the pill color change for this view without recoloring other views that
        // share the same background drawable. If the background is not a GradientDrawable, a new
        // pill with fully rounded ends is created.
        val shape = statusTv.background?.mutate() as? GradientDrawable
            ?: GradientDrawable().apply {
                this.shape = GradientDrawable.RECTANGLE
                cornerRadius = 999f
            }
        shape.setColor(fleetStatusColor(v.fleetStatus))
        statusTv.background = shape
        val plateSlot = view.findViewById<FrameLayout>(R.id.kfzPlateSlot)
        // Reused card views still hold the previous plate, so the slot is emptied before new
        // content is added.
        plateSlot.removeAllViews()
        val plateText = v.kennzeichen
        if (!plateText.isNullOrBlank()) {
            plateSlot.addView(
                GermanLicensePlate.createView(this, plateText, GermanLicensePlate.Size.SMALL),
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL,
                ),
            )
        } else {
            val emptyPlate = TextView(this).apply {
                text = getString(R.string.kfz_no_plate)
                setTextColor(getColor(R.color.nd_muted))
                textSize = 12f
            }
            plateSlot.addView(
                emptyPlate,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL,
                ),
            )
        }
        val warnTv = view.findViewById<TextView>(R.id.txtKfzWarning)
        val reasons = warningReasonsFor(v)
        if (reasons.isNotEmpty()) {
            warnTv.visibility = View.VISIBLE
            warnTv.text = reasons.joinToString(" · ")
            // Critical reasons are detected by their text, so the red color depends on the wording
            // of the localized strings. Any other reason gets the warning color.
            val hasCritical = reasons.any {
                it.contains("überfällig", true) || it.contains("Kein KM", true)
            }
            warnTv.setTextColor(
                if (hasCritical) getColor(R.color.nd_danger) else getColor(R.color.nd_warn),
            )
        } else {
            warnTv.visibility = View.GONE
        }
    }


    /**
     * Lädt die KFZ-Liste: im Büro-Modus alle Fahrzeuge, sonst das eigene Fahrzeug samt Anhänger.
     * Dazu werden die Fahrzeug-Erinnerungen für Badge und Warnungen geladen.
     */
    private fun refreshKfz(force: Boolean) {
        // Returns early until the views are set up, since the code below writes to txtKfzEmpty and
        // swipeKfz.
        if (!::listKfz.isInitialized) return
        val token = FolderPrefs.getApiToken(this)
        val base = FolderPrefs.getApiBaseUrl(this)
        // Without token or base URL, all list and warning state is cleared, a login hint is shown
        // and the badge is removed.
        if (token.isBlank() || base.isBlank()) {
            kfzAllItems.clear()
            kfzWarningIds = emptySet()
            kfzWarningReasons = emptyMap()
            applyKfzFilter()
            txtKfzEmpty.text = getString(R.string.kfz_need_login)
            swipeKfz.isRefreshing = false
            applyKfzBadge(0)
            return
        }
        kfzOfficeMode = FolderPrefs.isOfficeMode(this)
        // Cache sofort anzeigen.
        hydrateKfzFromCache()
        // A forced call always reaches the network; a non-forced one reaches it only if no load
        // has succeeded yet.
        if (!force && sessionKfzFetched) {
            swipeKfz.isRefreshing = false
            applyKfzFilter()
            return
        }
        // Only non-forced calls switch the spinner on; forced calls leave it as it is.
        if (!force && !swipeKfz.isRefreshing) { swipeKfz.isRefreshing = true }
        ioExecutor.execute {
            // Erinnerungen laden (Warnungen je Fahrzeug).
            val (warnList, _) = NetDateApiClient.fetchVehicleReminders(base, token, DeviceInstall.userAgent(this))
            // associate keeps the last reasons if an id appears twice in the reminder list.
            val ids = warnList.map { it.id }.toSet()
            val reasons = warnList.associate { it.id to it.reasons }
            if (kfzOfficeMode) {
                // Büro-Modus: alle Fahrzeuge laden.
                val res = NetDateApiClient.fetchVehiclesResult(base, token, true, userAgent = DeviceInstall.userAgent(this))
                runOnUiThread {
                    swipeKfz.isRefreshing = false
                    kfzWarningIds = ids
                    kfzWarningReasons = reasons
                    FolderPrefs.setKfzReminderCount(this, warnList.size)
                    applyKfzBadge(warnList.size)
                    // An error counts only when no items came back; previously loaded items stay
                    // visible and the error text is not shown.
                    if (res.error != null && res.items.isEmpty()) {
                        if (kfzAllItems.isEmpty()) {
                            applyKfzFilter()
                            txtKfzEmpty.text = res.error
                        } else {
                            applyKfzFilter()
                        }
                    } else {
                        sessionKfzFetched = true
                        // The raw response is stored under a fixed key, so the cache shown at the
                        // start of the next refresh matches this result.
                        res.raw?.let { AppJsonCache.putJson(this, "kfz_office_fleet", it) }
                        kfzAllItems.clear()
                        kfzAllItems.addAll(res.items)
                        applyKfzFilter()
                        refreshHubTodaySummary()
                    }
                }
                // Ends the task so the own-vehicle request below is not made in office mode.
                return@execute
            }
            val res = NetDateApiClient.fetchMyVehicle(base, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                swipeKfz.isRefreshing = false
                kfzWarningIds = ids
                kfzWarningReasons = reasons
                // Anzahl der Erinnerungen für Badge und Zähler; ohne Erinnerungsliste die vom
                // Server gemeldete Anzahl.
                val reminders = if (warnList.isNotEmpty()) warnList.size else res.reminderCount
                FolderPrefs.setKfzReminderCount(this, reminders)
                applyKfzBadge(reminders)
                if (res.success) {
                    sessionKfzFetched = true
                    res.raw?.let { AppJsonCache.putJson(this, "kfz_my_vehicle", it) }
                    kfzAllItems.clear()
                    // The list ends up with at most two entries, vehicle first and then trailer.
                    res.vehicle?.let { kfzAllItems.add(it) }
                    res.trailer?.let { kfzAllItems.add(it) }
                    applyKfzFilter()
                    if (kfzAllItems.isEmpty()) txtKfzEmpty.text = getString(R.string.kfz_empty)
                } else {
                    if (kfzAllItems.isEmpty()) {
                        applyKfzFilter()
                        // A not-found result shows the ordinary empty text instead of an error.
                        txtKfzEmpty.text = if (res.notFound)
                            getString(R.string.kfz_empty)
                        else
                            (res.error ?: getString(R.string.kfz_load_fail))
                    } else {
                        applyKfzFilter()
                    }
                }
                refreshHubTodaySummary()
            }
        }
    }


    /**
     * KFZ-Badge und Erinnerungsanzahl im Hintergrund aktualisieren, ohne dass der KFZ-Tab
     * geöffnet werden muss.
     */
    private fun refreshKfzReminderBadge() {
        val token = FolderPrefs.getApiToken(this)
        val base = FolderPrefs.getApiBaseUrl(this)
        // Badge stays hidden in Wochenplanung-only mode, even when logged in.
        if (token.isBlank() || base.isBlank() || FolderPrefs.isWochenplanungOnly(this)) {
            applyKfzBadge(0)
            return
        }
        ioExecutor.execute {
            val (warnList, _) = NetDateApiClient.fetchVehicleReminders(base, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                kfzWarningIds = warnList.map { it.id }.toSet()
                kfzWarningReasons = warnList.associate { it.id to it.reasons }
                FolderPrefs.setKfzReminderCount(this, warnList.size)
                applyKfzBadge(warnList.size)
                refreshHubTodaySummary()
            }
        }
    }


    private fun applyKfzBadge(count: Int) {
        if (!::bottomNav.isInitialized) return
        val nav = bottomNav
        // Does nothing if the menu has no KFZ item.
        nav.menu.findItem(R.id.nav_kfz) ?: return
        // Zero or a negative count removes the badge; a positive count shows it as a number in the
        // warning colour.
        if (count > 0) {
            val badge = nav.getOrCreateBadge(R.id.nav_kfz)
            badge.isVisible = true
            badge.number = count
            badge.backgroundColor = ContextCompat.getColor(this, R.color.nd_warn)
        } else {
            nav.removeBadge(R.id.nav_kfz)
        }
    }

    private fun showKfzDetail(v: NetDateApiClient.ApiVehicle) {
        val view = layoutInflater.inflate(R.layout.dialog_kfz_detail, null)
        val txtName = view.findViewById<TextView>(R.id.txtKfzDetailName)
        val txtStatus = view.findViewById<TextView>(R.id.txtKfzDetailStatus)
        val plateSlot = view.findViewById<FrameLayout>(R.id.kfzDetailPlateSlot)
        val kmBlock = view.findViewById<View>(R.id.kfzDetailKmBlock)
        val txtKm = view.findViewById<TextView>(R.id.txtKfzDetailKm)
        val txtKmAt = view.findViewById<TextView>(R.id.txtKfzDetailKmAt)
        val txtStationed = view.findViewById<TextView>(R.id.txtKfzDetailStationed)
        val tuvBlock = view.findViewById<View>(R.id.kfzDetailTuvBlock)
        val txtService = view.findViewById<TextView>(R.id.txtKfzDetailService)
        val txtServiceHint = view.findViewById<TextView>(R.id.txtKfzDetailServiceHint)
        val txtTires = view.findViewById<TextView>(R.id.txtKfzDetailTires)
        val txtAssigned = view.findViewById<TextView>(R.id.txtKfzDetailAssigned)
        val txtNotes = view.findViewById<TextView>(R.id.txtKfzDetailNotes)
        val btnKm = view.findViewById<MaterialButton>(R.id.btnKfzDetailKm)
        val btnKfzEvents = view.findViewById<MaterialButton>(R.id.btnKfzDetailEvents)
        val btnHistory = view.findViewById<MaterialButton>(R.id.btnKfzDetailHistory)
        val btnUsage = view.findViewById<MaterialButton>(R.id.btnKfzDetailUsage)
        val btnEdit = view.findViewById<MaterialButton>(R.id.btnKfzDetailEdit)
        val btnRequestKm = view.findViewById<MaterialButton>(R.id.btnKfzDetailRequestKm)
        // A blank or null name falls back to the generic nav_kfz label, and trailers get " · "
        // plus the trailer label appended.
        txtName.text = buildString {
            if (v.name.isNullOrBlank()) append(getString(R.string.nav_kfz)) else append(v.name)
            if (v.isTrailer) append(" · ").append(getString(R.string.kfz_trailer))
        }
        // mutate() gives this view its own drawable state before recolouring, so other views built
        // from the same background resource keep their colour; if the background is null or not a
        // GradientDrawable, a new pill-shaped one is built instead.
        txtStatus.text = fleetStatusLabel(v.fleetStatus)
        (txtStatus.background?.mutate() as? android.graphics.drawable.GradientDrawable)?.setColor(
            fleetStatusColor(v.fleetStatus)
        ) ?: run {
            // A 999f corner radius is larger than half of any normal badge height, so both ends
            // render fully rounded.
            txtStatus.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = 999f
                setColor(fleetStatusColor(v.fleetStatus))
            }
        }
        // The slot is emptied first so it ends up holding exactly one child: either the plate view
        // or the placeholder text.
        plateSlot.removeAllViews()
        val plate = v.kennzeichen
        if (!plate.isNullOrBlank()) {
            plateSlot.addView(
                GermanLicensePlate.createView(this, plate, GermanLicensePlate.Size.LARGE),
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        } else {
            val empty = TextView(this).apply {
                text = getString(R.string.kfz_no_plate)
                gravity = Gravity.CENTER
                setTextColor(getColor(R.color.nd_muted))
            }
            plateSlot.addView(empty)
        }
        // Trailers have no odometer, so the km block is hidden and the stationed project is shown
        // instead; motor vehicles get the reverse.
        if (v.isTrailer) {
            kmBlock.visibility = View.GONE
            txtStationed.visibility = View.VISIBLE
            txtStationed.text = if (!v.stationedProjectName.isNullOrBlank()) {
                getString(R.string.kfz_stationed_project, v.stationedProjectName)
            } else {
                getString(R.string.kfz_stationed_none)
            }
        } else {
            kmBlock.visibility = View.VISIBLE
            txtStationed.visibility = View.GONE
            txtKm.text = formatKm(v.odometerKm)
            // The reading date line appears only when a timestamp exists, so a km value without a
            // date shows no stale "at" line.
            if (v.odometerReadAt != null) {
                txtKmAt.visibility = View.VISIBLE
                txtKmAt.text = getString(R.string.kfz_km_at, formatDeDateFull(v.odometerReadAt))
            } else {
                txtKmAt.visibility = View.GONE
            }
        }
        // The TÜV block is shown for trailers and motor vehicles alike; bindTuvDisc receives the
        // disc view, the hint view and the ISO date.
        tuvBlock.visibility = View.VISIBLE
        bindTuvDisc(
            view.findViewById(R.id.viewKfzDetailTuvDisc),
            view.findViewById(R.id.txtKfzDetailTuvHint),
            v.nextTuvDate
        )
        // dueInfo is computed even when nextServiceDate is null, but it is only read in the date
        // branches below.
        val dueInfo = dueInfoForIso(v.nextServiceDate)
        // A service date takes precedence over a km target, and the km target applies only to
        // non-trailers, with German grouping, e.g. 120000 becomes "120.000".
        txtService.text = when {
            v.nextServiceDate != null -> formatDeDateFull(v.nextServiceDate)
            !v.isTrailer && v.nextServiceKm != null -> getString(
                R.string.kfz_service_km,
                String.format(Locale.GERMANY, "%,d", v.nextServiceKm!!)
            )
            else -> "—"
        }
        // The hint follows the same precedence. For the km case it needs both values: a target of
        // 150000 at 143500 km gives "noch 6.500 km", while a remaining distance of zero or less
        // shows the overdue text.
        txtServiceHint.text = when {
            v.nextServiceDate != null -> dueInfo.label
            !v.isTrailer && v.nextServiceKm != null && v.odometerKm != null -> {
                val remaining = v.nextServiceKm!! - v.odometerKm!!
                if (remaining <= 0) getString(R.string.kfz_due_overdue)
                else String.format(Locale.GERMANY, "noch %,d km", remaining)
            }
            else -> ""
        }
        // Only the date-based hint takes the due colour; a km hint stays muted even when it reads
        // overdue.
        txtServiceHint.setTextColor(
            if (v.nextServiceDate != null) dueInfo.color else getColor(R.color.nd_muted)
        )
        // If tireSet maps to a label, the tread is appended as " · 5,5 mm Profil" (Locale.GERMANY
        // gives a decimal comma); with no label but a known tread, only the tread is shown; with
        // neither, the list stays empty and the view is hidden.
        val tireLines = mutableListOf<String>()
        GermanVehicleLabels.tireSet(v.tireSet)?.let { tires ->
            val tread = v.tireTreadMm?.let { mm -> String.format(Locale.GERMANY, " · %.1f mm Profil", mm).orEmpty() }.orEmpty()
            tireLines.add(getString(R.string.kfz_tires, tires + tread))
        } ?: v.tireTreadMm?.let { mm ->
            tireLines.add(getString(R.string.kfz_tires, String.format(Locale.GERMANY, "%.1f mm Profil", mm)))
        }
        if (tireLines.isEmpty()) {
            txtTires.visibility = View.GONE
        } else {
            txtTires.visibility = View.VISIBLE
            txtTires.text = tireLines.joinToString("\n")
        }
        if (v.assignedEmployees.isNotEmpty()) {
            txtAssigned.visibility = View.VISIBLE
            txtAssigned.text = getString(
                R.string.kfz_assigned,
                v.assignedEmployees.joinToString(", ")
            )
        } else {
            txtAssigned.visibility = View.GONE
        }
        if (!v.notes.isNullOrBlank()) {
            txtNotes.visibility = View.VISIBLE
            txtNotes.text = getString(R.string.kfz_notes, v.notes)
        } else {
            txtNotes.visibility = View.GONE
        }
        val txtWarn = view.findViewById<TextView>(R.id.txtKfzDetailWarning)
        // The reasons are joined with " · " behind a prefix string, and the warning line is hidden
        // when there are none.
        val warningReasons = warningReasonsFor(v)
        if (warningReasons.isNotEmpty()) {
            txtWarn.visibility = View.VISIBLE
            txtWarn.text = getString(R.string.kfz_warn_prefix, warningReasons.joinToString(" · "))
        } else {
            txtWarn.visibility = View.GONE
        }
        // The dialog is created before the buttons are wired so the km handler can dismiss it.
        val detailDialog = AlertDialog.Builder(this)
            .setView(view)
            .setNegativeButton(R.string.kfz_close, null)
            .create()
        // Only non-trailers get a visible km button with a listener; reporting km closes the
        // detail dialog first, while the history buttons below leave it open underneath.
        if (!v.isTrailer) {
            btnKm.visibility = View.VISIBLE
            btnKm.setOnClickListener {
                detailDialog.dismiss()
                showKfzReportKmDialog(v)
            }
        }
        btnKfzEvents.setOnClickListener { showKfzEventsHistory(v) }
        btnHistory.setOnClickListener { showKfzChangeHistory(v) }
        btnUsage.setOnClickListener { showKfzUsageHistory(v) }
        // Edit and request-km are always hidden in this dialog, whatever the vehicle.
        btnEdit.visibility = View.GONE
        btnRequestKm.visibility = View.GONE
        detailDialog.show()
    }

    private fun showKfzChangeHistory(v: NetDateApiClient.ApiVehicle) {
        // The loading dialog appears at once and stays until the fetch returns or the user closes
        // it.
        val loading = AlertDialog.Builder(this)
            .setTitle(R.string.kfz_change_history)
            .setMessage(R.string.kfz_history_loading)
            .setNegativeButton(R.string.kfz_close, null)
            .show()
        // Base URL and token are read on the UI thread and captured, so the worker only touches
        // these local values.
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        ioExecutor.execute {
            // The fetch blocks on the worker thread and returns a pair of the entries and an
            // optional error message.
            val (entries, err) = NetDateApiClient.fetchVehicleHistory(
                baseUrl, token, v.id, DeviceInstall.userAgent(this)
            )
            runOnUiThread {
                // The user may already have closed the loading dialog with its Close button; the
                // result dialog is still shown in that case.
                if (loading.isShowing) loading.dismiss()
                // An error is shown only when no entries arrived; if entries came back together
                // with an error, the entries are shown and the error is ignored.
                if (err != null && entries.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.kfz_change_history)
                        .setMessage(err)
                        .setNegativeButton(R.string.kfz_close, null)
                        .show()
                    return@runOnUiThread
                }
                val message = if (entries.isEmpty()) {
                    getString(R.string.kfz_history_empty)
                } else {
                    // Each entry becomes its summary, then a line with the formatted timestamp
                    // plus " · name" when changedByName is set; entries are separated by a blank
                    // line.
                    entries.joinToString("\n\n") { row ->
                        "${row.summary}\n${formatInboxDateTime(row.changedAt)}" +
                            (row.changedByName?.let { " · $it" } ?: "")
                    }
                }
                // The text is wrapped in a ScrollView so long histories scroll inside the dialog,
                // and it is selectable so entries can be copied.
                val scroll = ScrollView(this).apply {
                    addView(TextView(this@MainActivity).apply {
                        text = message
                        setPadding(dp(24), dp(12), dp(24), dp(12))
                        textSize = 14f
                        setTextColor(getColor(R.color.nd_text))
                        setTextIsSelectable(true)
                    })
                }
                AlertDialog.Builder(this)
                    .setTitle(R.string.kfz_change_history)
                    .setView(scroll)
                    .setNegativeButton(R.string.kfz_close, null)
                    .show()
            }
        }
    }

    /**
     * Follows the same loading, error and empty flow as showKfzChangeHistory, but against the
     * events endpoint, with each row rendered by showKfzEventsHistoryRow.
     */
    private fun showKfzEventsHistory(v: NetDateApiClient.ApiVehicle) {
        val loading = AlertDialog.Builder(this)
            .setTitle(R.string.kfz_events_history)
            .setMessage(R.string.kfz_history_loading)
            .setNegativeButton(R.string.kfz_close, null)
            .show()
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        ioExecutor.execute {
            val (entries, err) = NetDateApiClient.fetchVehicleEvents(
                baseUrl, token, v.id, DeviceInstall.userAgent(this)
            )
            runOnUiThread {
                if (loading.isShowing) loading.dismiss()
                // As in the change history, an error replaces the list only when the fetch
                // produced no rows at all.
                if (err != null && entries.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.kfz_events_history)
                        .setMessage(err)
                        .setNegativeButton(R.string.kfz_close, null)
                        .show()
                    return@runOnUiThread
                }
                val message = if (entries.isEmpty()) {
                    getString(R.string.kfz_events_empty)
                } else {
                    // Rows are separated by a blank line, and joinToString turns each formatted
                    // CharSequence into a single String.
                    entries.joinToString("\n\n") { row ->
                        showKfzEventsHistoryRow(this, row)
                    }
                }
                val scroll = ScrollView(this).apply {
                    addView(TextView(this@MainActivity).apply {
                        text = message
                        setPadding(dp(24), dp(12), dp(24), dp(12))
                        textSize = 14f
                        setTextColor(getColor(R.color.nd_text))
                        setTextIsSelectable(true)
                    })
                }
                AlertDialog.Builder(this)
                    .setTitle(R.string.kfz_events_history)
                    .setView(scroll)
                    .setNegativeButton(R.string.kfz_close, null)
                    .show()
            }
        }
    }

    /**
     * Only listInbox is checked; swipeInbox, the three chips and the mark-all button are used
     * unchecked, so they must be assigned together with listInbox or this throws.
     */
    private fun setupInbox() {
        if (!::listInbox.isInitialized) return
        inboxAdapter = object : BaseAdapter() {
            override fun getCount(): Int = inboxItems.size
            override fun getItem(position: Int): ApiInboxMessage = inboxItems[position]
            // Uses the message id from the server as the row id, so rows are identified by message
            // and not by their position in the list.
            override fun getItemId(position: Int): Long = inboxItems[position].id.toLong()

            // Rows are recycled through convertView, so every view is set on each bind, with both
            // visibility branches, and a reused row never keeps the state of an earlier message.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val v = convertView ?: LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_inbox_message, parent, false)
                val msg = inboxItems[position]
                val typeTw = v.findViewById<TextView>(R.id.txtInboxType)
                // Any message type other than the two vehicle types, unknown ones included, gets
                // the plain text label.
                typeTw.text = when (msg.msgType) {
                    "km_request" -> getString(R.string.inbox_type_km)
                    "vehicle_date_notice" -> getString(R.string.inbox_type_date)
                    else -> getString(R.string.inbox_type_text)
                }
                v.findViewById<TextView>(R.id.txtInboxTitle).text = msg.title
                val bodyTw = v.findViewById<TextView>(R.id.txtInboxBody)
                val body = msg.body
                // A null or blank body hides the body view completely rather than leaving an empty
                // line.
                if (body.isNullOrBlank()) {
                    bodyTw.visibility = View.GONE
                } else {
                    bodyTw.visibility = View.VISIBLE
                    bodyTw.text = msg.body
                }
                // Only the parts that are present are added; a message with a date, no sender and
                // an answer shows as "date · answered" with no empty gap.
                val meta = buildList {
                    if (msg.createdAt.isNotBlank()) add(formatInboxDateTime(msg.createdAt))
                    msg.senderName?.let { add(getString(R.string.inbox_from, it)) }
                    if (msg.isAnswered) add(getString(R.string.inbox_answered))
                }
                v.findViewById<TextView>(R.id.txtInboxMeta).text = meta.joinToString(" · ")
                v.findViewById<View>(R.id.inboxUnreadDot).visibility =
                    if (msg.isRead) View.GONE else View.VISIBLE
                // Read rows lose their unread dot and are slightly dimmed, so unread ones stand
                // out.
                v.alpha = if (msg.isRead) 0.85f else 1f
                return v
            }
        }
        listInbox.adapter = inboxAdapter
        listInbox.setOnItemClickListener { _, _, position, _ ->
            if (position !in inboxItems.indices) return@setOnItemClickListener
            openInboxMessage(inboxItems[position])
        }
        swipeInbox.setOnRefreshListener { refreshInbox(true) }
        chipInboxAll.setOnClickListener {
            inboxFilterMode = 0
            applyInboxFilter()
        }
        chipInboxUnread.setOnClickListener {
            inboxFilterMode = 1
            applyInboxFilter()
        }
        chipInboxKfz.setOnClickListener {
            inboxFilterMode = 2
            applyInboxFilter()
        }
        btnInboxMarkAllRead.setOnClickListener {
            markAllInboxRead()
        }
    }

    /**
     * These are the same two types that getView labels as km request and date notice; every other
     * type counts as non-vehicle.
     */
    private fun isKfzInboxMessage(msg: ApiInboxMessage): Boolean =
        msg.msgType == "km_request" || msg.msgType == "vehicle_date_notice"

    /**
     * Builds a single event entry. The first line holds the label and the title, or an em dash
     * when there is no title. The second line holds the date, followed by the location and
     * kilometres when present. Notes and the creator's name each get their own line at the end.
     */
    private fun showKfzEventsHistoryRow(activity: MainActivity, row: NetDateApiClient.VehicleEventItem): CharSequence {
        return buildString {
            append(row.typeLabel).append(": ").append(row.title ?: "—").append("\n")
            // A blank event date becomes null before formatting, so blank and missing dates are
            // handled the same way.
            append(activity.formatDeDateFull(row.eventDate?.ifBlank { null }))
            row.location?.let { append(" · ").append(it) }
            // German grouping separates thousands with dots, so 12345 becomes "12.345 km".
            row.odometerKm?.let { append(" · ").append(String.format(Locale.GERMANY, "%,d", it)).append(" km") }
            row.notes?.let { append("\n").append(it) }
            row.createdByName?.let { append("\n").append(it) }
        }
    }

    private fun showKfzUsageHistory(v: NetDateApiClient.ApiVehicle) {
        // The loading dialog appears at once; the user can close it before the result arrives,
        // which is why the callback checks isShowing before dismissing it.
        val loading = AlertDialog.Builder(this)
            .setTitle(R.string.kfz_usage_history)
            .setMessage(R.string.kfz_history_loading)
            .setNegativeButton(R.string.kfz_close, null)
            .show()
        // Settings are read on the UI thread, and only the plain strings are passed to the
        // background task.
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        ioExecutor.execute {
            val (history, err) = NetDateApiClient.fetchVehicleUsage(
                base, token, v.id, DeviceInstall.userAgent(this)
            )
            runOnUiThread {
                if (loading.isShowing) loading.dismiss()
                // The error dialog appears only when nothing came back; if rows arrive together
                // with an error, the rows are shown and the error is dropped.
                if (err != null && history.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.kfz_usage_history)
                        .setMessage(err)
                        .setNegativeButton(R.string.kfz_close, null)
                        .show()
                    return@runOnUiThread
                }
                val body = if (history.isEmpty()) {
                    getString(R.string.kfz_usage_empty)
                } else {
                    history.joinToString("\n\n") { row ->
                        val from = formatDeDateFull(row.dateFrom)
                        val to = formatDeDateFull(row.dateTo)
                        // When start and end format to the same text, one date is shown instead of
                        // a range, for a single-day use.
                        val range = if (from == to) from else "$from – $to"
                        // Only exactly one day uses the singular string; every other count, zero
                        // included, goes through the plural format with the number.
                        val dayWord = if (row.days == 1) getString(R.string.kfz_usage_day)
                        else getString(R.string.kfz_usage_days, row.days)
                        "${row.employeeName}\n$range · $dayWord"
                    }
                }
                // The TextView sits in a ScrollView so a long history can scroll inside the
                // dialog, and its text can be selected for copying.
                val scroll = ScrollView(this)
                val tw = TextView(this).apply {
                    text = body
                    setPadding(dp(24), dp(12), dp(24), dp(12))
                    textSize = 14f
                    setTextColor(getColor(R.color.nd_text))
                    setTextIsSelectable(true)
                }
                scroll.addView(tw)
                AlertDialog.Builder(this)
                    .setTitle(R.string.kfz_usage_history)
                    .setView(scroll)
                    .setNegativeButton(R.string.kfz_close, null)
                    .show()
            }
        }
    }

    /**
     * Opens a form with the kilometre field prefilled from the vehicle's current odometer and a
     * date field, then sends the reading in the background.
     */
    private fun showKfzReportKmDialog(v: NetDateApiClient.ApiVehicle) {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(8))
        }
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.kfz_km_hint)
            v.odometerKm?.let { setText(it.toString()) }
        }
        val fallbackDate = LocalDate.now().toString()
        // Takes the first ten characters of the last reading time and keeps them only if they form
        // yyyy-MM-dd, so a timestamp with a time part is cut down to its date. Anything else falls
        // back to today.
        val initialIso = v.odometerReadAt?.take(10)
            ?.takeIf { it.matches(Regex("""\d{4}-\d{2}-\d{2}""")) }
            ?: fallbackDate
        val dateInput = EditText(this).apply {
            // The field cannot be typed into or focused, so a tap goes only to the click listener
            // and opens the date picker.
            inputType = InputType.TYPE_NULL
            isFocusable = false
            isClickable = true
            hint = getString(R.string.inbox_km_date_hint)
            setText(formatDeDateFull(initialIso))
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_my_calendar, 0)
            compoundDrawablePadding = dp(8)
            setOnClickListener {
                // Parses the displayed text back to ISO. Blank text falls back to the initial
                // date, and any missing or non-numeric part falls back to today's year, month or
                // day.
                val parsed = parseDeOrIsoDate(text?.toString()).ifBlank { fallbackDate }
                val parts = parsed.split("-")
                val y = parts.getOrNull(0)?.toIntOrNull() ?: LocalDate.now().year
                // DatePickerDialog counts months from zero, so one is subtracted here and added
                // back in the callback.
                val mo = (parts.getOrNull(1)?.toIntOrNull() ?: LocalDate.now().monthValue) - 1
                val d = parts.getOrNull(2)?.toIntOrNull() ?: LocalDate.now().dayOfMonth
                val picker = DatePickerDialog(
                    this@MainActivity,
                    { _, year, month, day ->
                        setText(formatDeDateFull(String.format("%04d-%02d-%02d", year, month + 1, day)))
                    },
                    y, mo, d
                )
                picker.show()
            }
        }
        layout.addView(input)
        layout.addView(dateInput)
        AlertDialog.Builder(this)
            .setTitle(R.string.kfz_report_km)
            .setMessage(v.name)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val km = input.text?.toString()?.trim()?.toIntOrNull()
                // The kilometre value must parse as an Int and must not be negative; if it is
                // invalid, only a toast is shown and nothing is sent.
                if (km == null || km < 0) {
                    toast(getString(R.string.inbox_km_invalid))
                    return@setPositiveButton
                }
                // The date is parsed back from the field and must be strict yyyy-MM-dd; anything
                // else is rejected with its own toast.
                val readAt = parseDeOrIsoDate(dateInput.text?.toString())
                if (readAt.isBlank() || !readAt.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) {
                    toast(getString(R.string.inbox_km_date_invalid))
                    return@setPositiveButton
                }
                val base = FolderPrefs.getApiBaseUrl(this)
                val token = FolderPrefs.getApiToken(this)
                ioExecutor.execute {
                    val (updated, err) = NetDateApiClient.reportVehicleOdometer(
                        base, token, v.id, km, readAt, DeviceInstall.userAgent(this)
                    )
                    runOnUiThread {
                        // Success is judged only by a non-null updated vehicle, which triggers a
                        // forced KFZ reload. On failure the server error is shown, or the generic
                        // load message if there is none.
                        if (updated != null) {
                            toast(getString(R.string.kfz_km_saved))
                            refreshKfz(true)
                        } else {
                            toast(err ?: getString(R.string.kfz_load_fail))
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


    private fun applyInboxFilter() {
        inboxItems.clear()
        val filtered = when (inboxFilterMode) {
            1 -> inboxAllItems.filter { !it.isRead }
            2 -> inboxAllItems.filter { isKfzInboxMessage(it) }
            else -> inboxAllItems
        }
        inboxItems.addAll(filtered)
        inboxAdapter?.notifyDataSetChanged()
        if (::txtInboxEmpty.isInitialized) {
            if (FolderPrefs.getApiToken(this).isBlank() || FolderPrefs.isWochenplanungOnly(this)) {
                txtInboxEmpty.visibility = View.VISIBLE
                txtInboxEmpty.text = getString(R.string.inbox_need_login)
            } else {
                txtInboxEmpty.visibility = if (inboxItems.isEmpty()) View.VISIBLE else View.GONE
                txtInboxEmpty.text = getString(R.string.inbox_empty)
            }
        }
    }


    private fun markAllInboxRead() {
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) return
        ioExecutor.execute {
            val res = NetDateApiClient.markAllMessagesRead(base, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                if (res.success) {
                    FolderPrefs.setInboxUnreadCount(this, res.unreadCount ?: 0)
                    applyInboxBadge(res.unreadCount ?: 0)
                    refreshInbox(force = true)
                } else {
                    toast(res.error ?: "Fehler")
                }
            }
        }
    }


    private fun refreshInboxUnreadBadge() {
        if (FolderPrefs.isWochenplanungOnly(this)) {
            applyInboxBadge(0)
            return
        }
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) {
            applyInboxBadge(0)
            return
        }
        ioExecutor.execute {
            val count = NetDateApiClient.fetchUnreadMessageCount(base, token, DeviceInstall.userAgent(this))
            if (count != null) {
                FolderPrefs.setInboxUnreadCount(this, count)
                runOnUiThread { applyInboxBadge(count) }
            }
        }
    }


    private fun applyInboxBadge(count: Int) {
        if (::txtHubInboxBadge.isInitialized) {
            if (count > 0) {
                txtHubInboxBadge.visibility = View.VISIBLE
                txtHubInboxBadge.text = if (count > 99) "99+" else count.toString()
            } else {
                txtHubInboxBadge.visibility = View.GONE
            }
        }
        if (::txtHubInboxHint.isInitialized) {
            txtHubInboxHint.text = when {
                count <= 0 -> getString(R.string.hub_tile_inbox_hint)
                count == 1 -> getString(R.string.hub_inbox_one)
                else -> getString(R.string.hub_inbox_many, count)
            }
        }
        if (!::bottomNav.isInitialized) return
        val itemId = when {
            bottomNav.menu.findItem(R.id.nav_hub_inbox) != null -> R.id.nav_hub_inbox
            bottomNav.menu.findItem(R.id.nav_inbox) != null -> R.id.nav_inbox
            else -> return
        }
        if (count > 0) {
            bottomNav.getOrCreateBadge(itemId).apply {
                isVisible = true
                number = count
                backgroundColor = ContextCompat.getColor(this@MainActivity, R.color.nd_danger)
            }
        } else {
            bottomNav.removeBadge(itemId)
        }
    }


    private fun refreshInbox(force: Boolean = false) {
        if (!::swipeInbox.isInitialized) return
        if (FolderPrefs.isWochenplanungOnly(this)) {
            swipeInbox.isRefreshing = false
            inboxAllItems.clear()
            applyInboxFilter()
            return
        }
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (base.isBlank() || token.isBlank()) {
            swipeInbox.isRefreshing = false
            inboxAllItems.clear()
            applyInboxFilter()
            return
        }
        hydrateInboxFromCache()
        if (!force && sessionInboxFetched) {
            swipeInbox.isRefreshing = false
            applyInboxFilter()
            return
        }
        swipeInbox.isRefreshing = true
        ioExecutor.execute {
            val res = NetDateApiClient.fetchMessages(base, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                swipeInbox.isRefreshing = false
                if (!res.success) {
                    if (inboxAllItems.isEmpty()) {
                        toast(res.error ?: getString(R.string.inbox_empty))
                    }
                    return@runOnUiThread
                }
                sessionInboxFetched = true
                res.raw?.let { AppJsonCache.putJson(this, "inbox_messages", it) }
                inboxAllItems.clear()
                inboxAllItems.addAll(res.items)
                applyInboxFilter()
                FolderPrefs.setInboxUnreadCount(this, res.unreadCount)
                applyInboxBadge(res.unreadCount)
            }
        }
    }


    private fun openInboxMessage(msg: ApiInboxMessage) {
        val body = buildString {
            if (!msg.body.isNullOrBlank()) append(msg.body)
            val ent = msg.payload
            if (ent != null) {
                val kennz = ent.optString("license_plate", "").ifBlank { ent.optString("kennzeichen", "") }
                val vehicleName = ent.optString("vehicle_name", "").ifBlank { ent.optString("name", "") }
                val dueRaw = ent.optString("due_date", "").ifBlank { ent.optString("date", "") }
                val kind = ent.optString("notice_kind", "").ifBlank { ent.optString("kind", "") }
                if (kennz.isNotBlank() || vehicleName.isNotBlank()) {
                    if (isNotEmpty()) append("\n\n")
                    append(listOf(vehicleName, kennz).filter { it.isNotBlank() }.joinToString(" · "))
                }
                if (dueRaw.isNotBlank() || kind.isNotBlank()) {
                    if (isNotEmpty()) append("\n")
                    val dueFmt = dueRaw.take(10).let { formatDeDateFull(it).let { f -> if (f == "—") null else f } }
                    append(listOf(kind, dueFmt ?: dueRaw).filter { it.isNotBlank() }.joinToString(": "))
                }
            }
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(msg.title)
            .setMessage(body.ifBlank { msg.title })
        if (!msg.isRead) {
            builder.setNeutralButton(R.string.inbox_mark_read) { _, _ ->
                markInboxRead(msg.id, read = true)
            }
        } else {
            builder.setNeutralButton(R.string.inbox_mark_unread) { _, _ ->
                markInboxRead(msg.id, read = false)
            }
        }
        if (msg.msgType == "km_request" && !msg.isAnswered) {
            builder.setPositiveButton(R.string.inbox_answer_km) { _, _ -> showKmAnswerDialog(msg) }
        } else {
            val vid = msg.payload?.optInt("vehicle_id", 0) ?: 0
            if (vid > 0) {
                builder.setPositiveButton(R.string.inbox_open_vehicle_web) { _, _ ->
                    openVehicleInWeb(vid)
                }
            }
        }
        builder
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        if (!msg.isRead) {
            markInboxRead(msg.id, read = true, silent = true)
        }
    }


    private fun openVehicleInWeb(vehicleId: Int) {
        if (FolderPrefs.getApiToken(this).isNotBlank()) {
            enterJnwtArea(7)
            ioExecutor.execute {
                Thread.sleep(400)
                runOnUiThread { openVehicleInWebOnUi(vehicleId) }
            }
            return
        }
        val base = NetDateApiClient.normalizeBaseUrl(FolderPrefs.getApiBaseUrl(this))
        if (base.isBlank() || vehicleId < 1) return
        val url = base + "/index.php?page=wochenplanung&vehicle=" + vehicleId
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            toast(url)
        }
    }

    /**
     * Looks in the cached kfzItems first. If the vehicle is missing, it fetches only in office
     * mode with a base URL, searches the first component of the fetch result by id, and does
     * nothing if the id is still not found.
     */
    private fun openVehicleInWebOnUi(id: Int) {
        val v = kfzItems.firstOrNull { it.id == id }
        if (v != null) {
            showKfzDetail(v)
        } else {
            val baseUrl = FolderPrefs.getApiBaseUrl(this)
            val token = FolderPrefs.getApiToken(this)
            if (FolderPrefs.isOfficeMode(this) && baseUrl.isNotBlank()) {
                // Vehicle not in the local list yet: load it from the server.
                ioExecutor.execute {
                    val loaded = NetDateApiClient.fetchVehicles(baseUrl, token, false, userAgent = DeviceInstall.userAgent(this)).component1()
                        .find { it.id == id }
                    runOnUiThread {
                        if (loaded != null) showKfzDetail(loaded)
                    }
                }
            }
        }
    }


    /**
     * silent only hides the error toast. On success, a returned unread count updates both the
     * stored count and the badge before the inbox list is reloaded.
     */
    private fun markInboxRead(messageId: Int, read: Boolean, silent: Boolean = false) {
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (baseUrl.isBlank() || token.isBlank()) return
        ioExecutor.execute {
            val result = if (read) {
                NetDateApiClient.markMessageRead(baseUrl, token, messageId, DeviceInstall.userAgent(this))
            } else {
                NetDateApiClient.markMessageUnread(baseUrl, token, messageId, DeviceInstall.userAgent(this))
            }
            runOnUiThread {
                if (!result.success) {
                    if (!silent) toast(result.error ?: "Fehler")
                    return@runOnUiThread
                }
                result.unreadCount?.let { c ->
                    FolderPrefs.setInboxUnreadCount(this, c)
                    applyInboxBadge(c)
                }
                refreshInbox(true)
            }
        }
    }


    /**
     * The date field can't be typed into; tapping it opens a DatePickerDialog, and the chosen day
     * is written back in German format.
     */
    private fun showKmAnswerDialog(msg: ApiInboxMessage) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.inbox_km_hint)
        }
        val defaultIso = java.time.LocalDate.now().toString()
        val dateInput = EditText(this).apply {
            inputType = InputType.TYPE_NULL
            isFocusable = false
            isClickable = true
            hint = getString(R.string.inbox_km_date_hint)
            setText(formatDeDateFull(defaultIso))
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_my_calendar, 0)
            compoundDrawablePadding = dp(8)
            setOnClickListener {
                // Converts the shown text to ISO, using today if it is blank, then splits it into
                // year, month and day; a part that is missing or not a number falls back to
                // today's value.
                val parts = parseDeOrIsoDate(text?.toString()).ifBlank { defaultIso }.split("-")
                val y = parts.getOrNull(0)?.toIntOrNull() ?: java.time.LocalDate.now().year
                // DatePickerDialog months are zero-based, so "2024-03-15" opens on month 2.
                val mo = (parts.getOrNull(1)?.toIntOrNull() ?: java.time.LocalDate.now().monthValue) - 1
                val d = parts.getOrNull(2)?.toIntOrNull() ?: java.time.LocalDate.now().dayOfMonth
                DatePickerDialog(this@MainActivity, { _, year, month, day ->
                    val iso = "%04d-%02d-%02d".format(year, month + 1, day)
                    setText(formatDeDateFull(iso))
                }, y, mo, d).show()
            }
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(8))
            addView(input)
            addView(dateInput)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.inbox_answer_km)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val km = input.text?.toString()?.trim()?.toIntOrNull()
                val isoDate = parseDeOrIsoDate(dateInput.text?.toString())
                when {
                    km == null || km < 0 -> toast(getString(R.string.inbox_km_invalid))
                    // The parsed date must be exactly yyyy-MM-dd before the answer is sent.
                    isoDate.isBlank() || !isoDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) ->
                        toast(getString(R.string.inbox_km_date_invalid))
                    else -> submitKmAnswer(msg.id, km, isoDate)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


    /**
     * "2024-03-15T08:30:00" becomes formatDeDateFull("2024-03-15") plus " 08:30", dropping the
     * seconds. A date alone is only reformatted, and any other text, or a formatting exception,
     * returns the trimmed input.
     */
    private fun formatInboxDateTime(raw: String): String {
        val t = raw.trim()
        if (t.isBlank()) return t
        return try {
            val dateTime = Regex("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(:\\d{2})?")
            when {
                dateTime.matches(t) -> "${formatDeDateFull(t.take(10))} ${t.substring(11, 16)}"
                Regex("\\d{4}-\\d{2}-\\d{2}").matches(t) -> formatDeDateFull(t)
                else -> t
            }
        } catch (_: Exception) {
            t
        }
    }


    /**
     * On failure it shows the server error or the generic invalid-km text. On success it reloads
     * both the inbox and the unread badge, because the answered message changes both.
     */
    private fun submitKmAnswer(messageId: Int, km: Int, readAt: String) {
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (baseUrl.isBlank() || token.isBlank()) return
        ioExecutor.execute {
            val result = NetDateApiClient.answerKmRequest(baseUrl, token, messageId, km, readAt, DeviceInstall.userAgent(this))
            runOnUiThread {
                if (!result.success) {
                    toast(result.error ?: getString(R.string.inbox_km_invalid))
                    return@runOnUiThread
                }
                toast(getString(R.string.inbox_km_saved))
                refreshInbox(true)
                refreshInboxUnreadBadge()
            }
        }
    }



    private fun updateWpWeekLabels() {
        // May be called before the view is bound, so it returns quietly in that case.
        if (!::txtWpWeekTitle.isInitialized) return
        txtWpWeekTitle.text = "KW $wpWeek / $wpYear"
    }


    /**
     * A stored id above 0 wins; otherwise the board payload's viewer_employee_id is used, and 0 if
     * there is no payload.
     */
    private fun viewerWpEmployeeId(): Int {
        FolderPrefs.getWpEmployeeId(this).takeIf { it > 0 }?.let { return it }
        return wpBoardPayload?.optInt("viewer_employee_id", 0) ?: 0
    }


    /**
     * Shows a dot badge with no number in the danger colour. It does nothing if the navigation
     * isn't bound or the menu lacks the planning item.
     */
    private fun setWpNavBadgeVisible(visible: Boolean) {
        if (!::bottomNav.isInitialized) return
        val nav = bottomNav
        if (nav.menu.findItem(R.id.nav_wochenplanung) == null) return
        if (visible) {
            val badge = nav.getOrCreateBadge(R.id.nav_wochenplanung)
            badge.isVisible = true
            badge.clearNumber()
            badge.backgroundColor = ContextCompat.getColor(this, R.color.nd_danger)
        } else {
            nav.removeBadge(R.id.nav_wochenplanung)
        }
    }


    /**
     * Without credentials both indicators are hidden. On section 4 the plan is marked seen
     * instead. A failed fetch leaves the indicators as they were.
     */
    private fun refreshWpPublishedBadge() {
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (baseUrl.isBlank() || token.isBlank()) {
            setWpNavBadgeVisible(false)
            setHubWpBannerVisible(false)
            return
        }
        if (currentSection == 4) {
            markWpPublishedSeenAndClearBadge()
            return
        }
        ioExecutor.execute {
            val result = NetDateApiClient.fetchLatestPublishedWochenplanung(baseUrl, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (!result.success) return@runOnUiThread
                val key = result.seenKey()
                if (key.isNullOrBlank()) {
                    setWpNavBadgeVisible(false)
                    setHubWpBannerVisible(false)
                    return@runOnUiThread
                }
                // Show the badge only while the latest published plan has not been seen.
                val seen = FolderPrefs.getWpSeenPublishedKey(this)
                // For example, stored "A" and server "B" show the indicators; equal keys hide
                // them.
                val hasNew = seen != key
                setWpNavBadgeVisible(hasNew)
                setHubWpBannerVisible(hasNew)
            }
        }
    }


    private fun setHubWpBannerVisible(visible: Boolean) {
        if (::txtHubWpBanner.isInitialized) {
            txtHubWpBanner.visibility = if (visible) View.VISIBLE else View.GONE
        }
        if (::txtHubWpBadge.isInitialized) {
            txtHubWpBadge.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }


    /**
     * Clears the indicators right away so the screen updates even if the fetch fails. The seen key
     * is stored only when the server returns a non-blank one, so after a failed fetch a later
     * refresh can show the badge again.
     */
    private fun markWpPublishedSeenAndClearBadge() {
        setWpNavBadgeVisible(false)
        setHubWpBannerVisible(false)
        val baseUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        if (baseUrl.isBlank() || token.isBlank()) return
        ioExecutor.execute {
            val result = NetDateApiClient.fetchLatestPublishedWochenplanung(baseUrl, token, DeviceInstall.userAgent(this))
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                val key = result.seenKey()
                if (!key.isNullOrBlank()) {
                    FolderPrefs.setWpSeenPublishedKey(this, key)
                }
                setWpNavBadgeVisible(false)
                setHubWpBannerVisible(false)
            }
        }
    }


    private fun refreshWochenplanungBoard(force: Boolean) {
        if (!::wpBoardContainer.isInitialized) return
        val base = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        // Without a base URL or token, the login hint goes into the status line and becomes the
        // board's only content, and no fetch starts.
        if (base.isBlank() || token.isBlank()) {
            txtWpStatus.text = getString(R.string.wp_need_login)
            wpBoardContainer.removeAllViews()
            wpMatrixStickyHeader?.apply {
                removeAllViews()
                visibility = View.GONE
            }
            wpBoardContainer.addView(
                TextView(this).apply {
                    text = getString(R.string.wp_need_login)
                    setTextColor(getColor(R.color.nd_muted))
                },
            )
            return
        }
        val y = wpYear
        val w = wpWeek
        // For year Y and week 7, the cache key is "wp_week_Y_7" and the session key is "Y-7".
        val cacheKey = "wp_week_${y}_$w"
        hydrateWochenplanungFromCache(y, w)
        val sessionKey = "$y-$w"
        // A forced refresh always fetches; otherwise the stored payload is redrawn when this week
        // was already fetched.
        if (!force && sessionWpFetchedKey == sessionKey && wpBoardPayload != null) {
            wpBoardPayload?.let { applyWpBoardPayload(it) }
            return
        }
        txtWpStatus.text = getString(R.string.wp_loading)
        // If refresh A takes generation 3 and refresh B then takes 4, A's result sees 3 != 4 and
        // is discarded.
        val gen = ++wpRefreshGen
        ioExecutor.execute {
            val r = NetDateApiClient.fetchWochenplanungWeek(base, token, y, w, DeviceInstall.userAgent(this))
            runOnUiThread {
                // A newer refresh was started meanwhile; drop this result.
                if (gen != wpRefreshGen) return@runOnUiThread
                if (r.success && r.payload != null) {
                    sessionWpFetchedKey = sessionKey
                    // The cache and the session key are updated only on success, so a failed fetch
                    // never marks the week as fetched.
                    AppJsonCache.putJson(this, cacheKey, r.payload!!)
                    wpBoardPayload = r.payload
                    applyWpBoardPayload(r.payload!!)
                } else {
                    // On failure, the stored payload stays on screen; the error text and the empty
                    // board appear only when nothing was stored.
                    if (wpBoardPayload != null) {
                        applyWpBoardPayload(wpBoardPayload!!)
                    } else {
                        txtWpStatus.text = r.error ?: getString(R.string.wp_empty)
                        wpBoardContainer.removeAllViews()
                        wpMatrixStickyHeader?.apply {
                            removeAllViews()
                            visibility = View.GONE
                        }
                    }
                }
            }
        }
    }


    private fun applyWpBoardPayload(payload: JSONObject) {
        val week = payload.optJSONObject("week")
        // A missing week object or status counts as "draft", and any status other than "published"
        // gets the draft label.
        val status = week?.optString("status", "draft") ?: "draft"
        val statusLabel = when (status) {
            "published" -> getString(R.string.wp_status_published)
            else -> getString(R.string.wp_status_draft)
        }
        val df = week?.optString("date_from", "") ?: ""
        val dt = week?.optString("date_to", "") ?: ""
        if (::txtWpWeekRange.isInitialized) {
            // The range is shown only when both dates are present; otherwise the text is cleared.
            val rangeText = if (df.isNotBlank() && dt.isNotBlank()) {
                "${formatDeDateFull(df)} – ${formatDeDateFull(dt)}"
            } else {
                ""
            }
            txtWpWeekRange.text = rangeText
        }
        if (::txtWpStatus.isInitialized) {
            // Outside office mode, a week that is not published shows wp_unpublished instead of
            // the draft label.
            txtWpStatus.text = if (status != "published" && !FolderPrefs.isOfficeMode(this)) {
                getString(R.string.wp_unpublished)
            } else {
                statusLabel
            }
        }
        val me = payload.optInt("viewer_employee_id", 0)
        // A zero or missing viewer id leaves the stored employee id unchanged.
        if (me > 0) {
            FolderPrefs.setWpEmployeeId(this, me)
        }
        renderWpBoardCached()
    }


    private fun renderWpBoardCached() {
        val payload = wpBoardPayload ?: return
        if (!::wpBoardContainer.isInitialized) return
        // Cleared first so a row from an earlier matrix render never survives into a list render.
        wpMeRowView = null
        if (wpViewMode == WochenplanungBoardHelper.ViewMode.MATRIX) {
            val stickyHeader = wpMatrixStickyHeader
            wpMeRowView = WochenplanungBoardHelper.renderMatrixBoard(
                this,
                wpBoardContainer,
                stickyHeader,
                payload,
                wpFilter,
                viewerWpEmployeeId(),
            )
            if (::btnWpJumpMe.isInitialized) {
                btnWpJumpMe.isEnabled = wpMeRowView != null
                // The button is dimmed to 0.4 and disabled when the viewer's row was not found;
                // list mode leaves it untouched.
                btnWpJumpMe.alpha = if (wpMeRowView != null) 1f else 0.4f
            }
        } else {
            wpMatrixStickyHeader?.apply {
                removeAllViews()
                visibility = View.GONE
            }
            WochenplanungBoardHelper.renderBoard(
                this,
                wpBoardContainer,
                payload,
                wpFilter,
                viewerWpEmployeeId(),
                wpExpandedIds,
            )
        }
        updateWpViewToggleUi()
    }


    private fun showAblageSubPanel(panel: Int) {
        ablageSubPanel = panel
        hideAllPanels()
        // Values other than 0, 2 and 3 hide every panel and still select tab 2.
        when (panel) {
            0 -> {
                panelHome.visibility = View.VISIBLE
                refreshHome()
            }
            2 -> {
                panelCalendar.visibility = View.VISIBLE
                refreshCalendar()
            }
            3 -> {
                panelExplorer.visibility = View.VISIBLE
                // The flag stays set for both calls of showExplorerNav, which clears it afterwards.
                if (!keepExplorerStackOnNav) {
                    ensureExplorerStamm()
                }
            }
        }
        toolbar.title = getString(R.string.nav_ablage)
        // Maps the panel to a tab: panel 0 to tab 0, panel 2 to tab 1, and panel 3 to tab 2.
        val tabIndex = when (panel) {
            0 -> 0
            2 -> 1
            else -> 2
        }
        tabAblage.getTabAt(tabIndex)?.select()
    }


    private fun showPanel(index: Int) {
        showAblageSubPanel(index)
    }


    private fun showSearchNav() {
        hideAllPanels()
        panelSearch.visibility = View.VISIBLE
        toolbar.title = getString(R.string.nav_search)
        refreshSearchFilters()
    }


    private fun showHome() {
        enterProjektArea(0)
        showAblageSubPanel(0)
    }


    private fun showAppointmentsHome() {
        // Appointments open on sub-panel 3 in office mode and on 0 otherwise.
        appointmentsSubPanel = if (FolderPrefs.isOfficeMode(this)) 3 else 0
        enterProjektArea(1)
    }


    private fun setupHome() {
        homeAdapter = HomeJobAdapter(homeJobs)
        listHome.adapter = homeAdapter
        listHome.setOnItemClickListener { _, _, position, _ ->
            homeJobs.getOrNull(position)?.let { openJobCamera(it) }
        }
        listHome.setOnItemLongClickListener { _, _, position, _ ->
            homeJobs.getOrNull(position)?.let { showHomeJobMenu(it) }
            // Returning true consumes the long press, so no click follows it.
            true
        }
        btnHomeFinishDay.setOnClickListener { confirmFinishDay() }
        btnHomeMore.setOnClickListener { showHomeMoreMenu(it) }
        swipeHome.setColorSchemeResources(R.color.nd_accent)
        swipeHome.setOnChildScrollUpCallback { _, _ ->
            listHome.visibility == View.VISIBLE && listHome.canScrollVertically(-1)
        }
        swipeHome.setOnRefreshListener {
            // Without a configured sync, the spinner is stopped, a hint is shown and the account
            // sheet opens instead.
            if (!NetDateAppointmentSync.isConfigured(this)) {
                swipeHome.isRefreshing = false
                toast(getString(R.string.appt_need_login))
                showAccountSheet()
                return@setOnRefreshListener
            }
            runNetDateAppointmentSync(true, true)
        }
    }


    /**
     * Uri.EMPTY serves as the marker for a job with no folder. The active photo target is set
     * before the camera is launched into that URI.
     */
    private fun openJobCamera(job: JobItem) {
        val uri = job.uri
        if (uri == Uri.EMPTY) {
            toast(getString(R.string.err_no_photo_target))
            return
        }
        setActivePhotoTarget(job.title, uri)
        launchCameraInto(uri, job.title)
    }


    // --- Kalender (Tagesüberblick) ---

    private fun setupCalendar() {
        calendarAdapter = HomeJobAdapter(calendarJobs)
        listCalendarJobs.adapter = calendarAdapter
        // getOrNull ignores a click whose position no longer exists in the list.
        listCalendarJobs.setOnItemClickListener { _, _, pos, _ ->
            val job = calendarJobs.getOrNull(pos) ?: return@setOnItemClickListener
            openFolderUri(job.uri, job.title)
        }
        listCalendarJobs.setOnItemLongClickListener { _, _, pos, _ ->
            val job = calendarJobs.getOrNull(pos) ?: return@setOnItemLongClickListener true
            showHomeJobMenu(job)
            true
        }
        btnMonthPrev.setOnClickListener {
            // The month wraps across the year, for example January 2024 back to December 2023. The
            // year changes together with the month.
            if (calendarDisplayMonth == Calendar.JANUARY) {
                calendarDisplayMonth = Calendar.DECEMBER
                calendarDisplayYear--
            } else {
                calendarDisplayMonth--
            }
            renderMonthGrid()
        }
        btnMonthNext.setOnClickListener {
            if (calendarDisplayMonth == Calendar.DECEMBER) {
                calendarDisplayMonth = Calendar.JANUARY
                calendarDisplayYear++
            } else {
                calendarDisplayMonth++
            }
            renderMonthGrid()
        }
        // This resets the view to the current month and today. It neither renders the grid nor
        // loads a day itself.
        setupWeekdayHeaders()
        val cal = Calendar.getInstance()
        calendarDisplayYear = cal.get(Calendar.YEAR)
        calendarDisplayMonth = cal.get(Calendar.MONTH)
        selectedCalendarYymmdd = FolderHelper.todayYymmdd()
    }


    private fun setupWeekdayHeaders() {
        rowWeekdays.removeAllViews()
        val days = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")
        for (label in days) {
            val cell = TextView(this).apply {
                // A width of 0 with weight 1 gives each of the seven labels an equal share of the
                // row.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = label
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nd_muted))
                textSize = 12f
            }
            rowWeekdays.addView(cell)
        }
    }


    private fun renderMonthGrid() {
        // Locale.GERMANY yields German month names in the title, e.g. "März 2024".
        val sdf = SimpleDateFormat("MMMM yyyy", Locale.GERMANY)
        val titleCal = Calendar.getInstance().apply {
            set(calendarDisplayYear, calendarDisplayMonth, 1)
        }
        txtMonthTitle.text = sdf.format(titleCal.time)

        val grid = gridMonthDays
        grid.removeAllViews()

        // Setting the time to 12:00 keeps the timestamp inside the intended day, so small clock
        // shifts cannot move it to a neighbouring date. DAY_OF_WEEK runs from Sunday=1 to
        // Saturday=7, so (dow+5)%7 maps Monday to 0 and Sunday to 6. A month starting on Wednesday
        // (4) gets 2 empty cells.
        val first = Calendar.getInstance().apply {
            set(calendarDisplayYear, calendarDisplayMonth, 1, 12, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Leerzellen vor dem Monatsersten, Woche beginnt am Montag
        val offset = (Calendar.getInstance().apply { timeInMillis = first.timeInMillis }
            .get(Calendar.DAY_OF_WEEK) + 5) % 7
        // The actual maximum handles month lengths, including February in leap years.
        val daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Converts 40 dp into pixels for the cell height.
        val cellH = (40f * resources.displayMetrics.density).toInt()
        val todayYymmdd = FolderHelper.todayYymmdd()

        for (i in 0 until offset) {
            grid.addView(emptyDayCell(cellH))
        }
        for (day in 1..daysInMonth) {
            val cal = Calendar.getInstance().apply {
                set(calendarDisplayYear, calendarDisplayMonth, day, 12, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // The key comes from the noon timestamp, so it matches the YYMMDD keys stored in
            // daysWithJobs and daysPendingArchive.
            val yymmdd = ObjectJobs.yymmddFromEpochMillis(cal.timeInMillis)
            val hasJob = yymmdd in daysWithJobs
            val pendingArchive = yymmdd in daysPendingArchive
            grid.addView(
                dayCell(
                    day = day,
                    yymmdd = yymmdd,
                    hasJobs = hasJob,
                    pendingArchive = pendingArchive,
                    selected = yymmdd == selectedCalendarYymmdd,
                    isToday = yymmdd == todayYymmdd,
                    cellH = cellH
                )
            )
        }
        val usedCells = offset + daysInMonth
        // Pads the last row to a full week. For example, 2 + 31 = 33 cells gives 33 % 7 = 5, so 2
        // trailing cells are added. The outer % 7 turns a full row (0 remainder) into 0 padding
        // rather than 7.
        val trailing = (7 - usedCells % 7) % 7
        for (i in 0 until trailing) {
            grid.addView(emptyDayCell(cellH))
        }
        updateCalendarMarkedHint()
    }


    private fun emptyDayCell(cellH: Int): View =
        View(this).apply {
            layoutParams = GridLayout.LayoutParams().apply {
                // Zero width with column weight 1 lets empty cells take the same width as day
                // cells.
                width = 0
                height = cellH
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(2, 2, 2, 2)
            }
        }


    private fun dayCell(
        day: Int,
        yymmdd: String,
        hasJobs: Boolean,
        pendingArchive: Boolean,
        selected: Boolean,
        isToday: Boolean,
        cellH: Int
    ): TextView =
        TextView(this).apply {
            layoutParams = GridLayout.LayoutParams().apply {
                width = 0
                height = cellH
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(2, 2, 2, 2)
            }
            text = day.toString()
            gravity = Gravity.CENTER
            textSize = 14f
            // Any filled background gets white text. A today-only cell is just outlined and keeps
            // the normal text colour.
            setTextColor(
                ContextCompat.getColor(
                    this@MainActivity,
                    if (selected || pendingArchive || hasJobs) android.R.color.white else R.color.nd_text
                )
            )
            // The first matching case wins: selected, then pending archive, then has jobs, then
            // today. A selected day with jobs therefore shows only the accent colour.
            background = when {
                selected -> GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8f * resources.displayMetrics.density
                    setColor(ContextCompat.getColor(this@MainActivity, R.color.nd_accent))
                }
                pendingArchive -> GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8f * resources.displayMetrics.density
                    setColor(ContextCompat.getColor(this@MainActivity, R.color.nd_warn))
                }
                hasJobs -> GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8f * resources.displayMetrics.density
                    setColor(ContextCompat.getColor(this@MainActivity, R.color.nd_photo))
                }
                isToday -> GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8f * resources.displayMetrics.density
                    setStroke(
                        (1.5f * resources.displayMetrics.density).toInt(),
                        ContextCompat.getColor(this@MainActivity, R.color.nd_accent)
                    )
                    setColor(ContextCompat.getColor(this@MainActivity, R.color.nd_bg))
                }
                else -> null
            }
            // Redrawing the whole grid moves the highlight off the previous day before the jobs of
            // the new day are loaded.
            setOnClickListener {
                selectedCalendarYymmdd = yymmdd
                renderMonthGrid()
                loadCalendarDay(yymmdd)
            }
        }


    private fun updateCalendarMarkedHint() {
        // Builds the YYMM prefix of the shown month, e.g. March 2024 gives "2403". Locale.US keeps
        // the digits ASCII so they match the stored keys.
        val ym = String.format(Locale.US, "%02d%02d", calendarDisplayYear % 100, calendarDisplayMonth + 1)
        val stems = daysPendingArchive.filter { it.startsWith(ym) }.sorted()
        // Pending-archive days in this month take precedence: when any exist, the job days are not
        // listed.
        if (stems.isNotEmpty()) {
            val list = stems.joinToString(", ") { ObjectJobs.formatYymmddDe(it) }
            txtCalendarMarked.text = getString(R.string.calendar_stem_pending, list)
            return
        }
        // When no day has jobs at all, the month filter is skipped.
        if (daysWithJobs.isEmpty()) {
            txtCalendarMarked.setText(R.string.calendar_marked_none)
            return
        }
        val inMonth = daysWithJobs.filter { it.startsWith(ym) }.sorted()
        if (inMonth.isEmpty()) {
            txtCalendarMarked.text = getString(R.string.calendar_marked_none)
        } else {
            val list = inMonth.joinToString(", ") { ObjectJobs.formatYymmddDe(it) }
            txtCalendarMarked.text = getString(R.string.calendar_marked, list)
        }
    }


    private fun loadCalendarDay(yymmdd: String) {
        selectedCalendarYymmdd = yymmdd
        // Incrementing before capturing gives every call a new number. An older background run
        // then sees a mismatch and is discarded.
        val gen = ++calendarRefreshGen
        // Placeholder shown until the background result arrives.
        txtCalendarDayStatus.text = "…"
        ioExecutor.execute {
            // A missing base folder, or any exception while listing, yields an empty list. The day
            // then shows the empty-day message instead of failing.
            val jobs = try {
                val base = FolderPrefs.getBaseUri(this)
                if (base != null) {
                    ObjectJobs.listJobsForDay(this, base, yymmdd, true)
                } else {
                    emptyList()
                }
            } catch (_: Exception) {
                emptyList()
            }
            val nextcloudEnabled = NextcloudDokuSync.isUiEnabled(this)
            val statusByUri = if (nextcloudEnabled) {
                jobs.associate { job ->
                    job.uri.toString() to try {
                        NextcloudDokuSync.statusForJob(this, job)
                    } catch (_: Exception) {
                        NextcloudDokuSync.FolderCloudStatus(0, 0)
                    }
                }
            } else {
                emptyMap()
            }
            // View and adapter changes have to run on the UI thread; applyCalendarDay sorts the
            // jobs by appointment time and drops the result of an outdated request.
            runOnUiThread {
                applyCalendarDay(gen, yymmdd, jobs, statusByUri, nextcloudEnabled)
            }
        }
    }


    /**
     * keepExplorerStackOnNav is true only while enterProjektArea and showAblageSubPanel run and is
     * always false when this returns. Only without keepStack is the root reopened and
     * explorerPrepared set.
     */
    private fun showExplorerNav(keepStack: Boolean) {
        keepExplorerStackOnNav = keepStack
        enterProjektArea(0)
        showAblageSubPanel(3)
        if (!keepStack) {
            openStammRoot(false)
            explorerPrepared = true
        }
        keepExplorerStackOnNav = false
    }


    /**
     * Labels and actions are added in pairs through add, so the index from setItems picks the
     * matching action. For a job with a day folder but no extra data there are five entries, with
     * archive at index 4.
     */
    private fun showHomeJobMenu(job: JobItem) {
        val hasFolder = !job.parentDayFolder.isNullOrBlank()
        // Checked once when the menu is built; showZusatzdatenDialog looks the data up again in
        // case it is gone by the time the entry is tapped.
        val hasZd = TodayZusatzdatenStore.findForJob(this, job) != null
        val labels = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        fun add(label: String, action: () -> Unit) {
            labels.add(label)
            actions.add(action)
        }
        add(getString(R.string.job_menu_photos)) { openJobCamera(job) }
        add(getString(R.string.job_menu_add_files)) { startAddFilesToFolder(job.uri) }
        add(getString(R.string.job_menu_folder)) { openFolderUri(job.uri, job.title) }
        add(getString(R.string.job_menu_note)) { showNoteDialog(job) }
        if (hasZd) {
            add(getString(R.string.job_menu_zusatzdaten)) { showZusatzdatenDialog(job) }
        }
        if (hasFolder) {
            add(getString(R.string.job_menu_archive_day)) { confirmArchiveJobDay(job) }
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.job_menu_title, job.title))
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


    private fun showZusatzdatenDialog(job: JobItem) {
        // A null result shows a toast instead of an empty dialog.
        val z = TodayZusatzdatenStore.findForJob(this, job) ?: run {
            toast(getString(R.string.zusatzdaten_empty))
            return
        }
        val lines = TodayZusatzdatenStore.formatDisplayLines(z)
        ZusatzdatenDialog.show(this, getString(R.string.zusatzdaten_title, job.title), lines)
    }


    /**
     * A null or blank day folder (after trimming) only shows a toast, and a missing base URI
     * returns without any message. Both dialog paths archive the same single-folder group; they
     * differ only in the message.
     */
    private fun confirmArchiveJobDay(job: JobItem) {
        val folderName = job.parentDayFolder?.trim().orEmpty().ifEmpty {
            toast(getString(R.string.job_archive_day_no_folder))
            return
        }
        val base = FolderPrefs.getBaseUri(this) ?: return
        val arch = FolderPrefs.getArchiveFolderName(this)
        // Without a stored day, the first six characters of the folder name are used as the day.
        val dayYymmdd = job.dayYymmdd ?: folderName.take(6)
        val group = FolderHelper.DayFolderGroup(
            dayYymmdd,
            listOf(folderName)
        )
        // With a known day every job of that day is checked, otherwise only this job. For example,
        // 2 of 5 jobs needing photos puts 2 and 5 into the warning.
        val dayJobs = job.dayYymmdd?.let { ObjectJobs.listJobsForDay(this, base, it, false) }
            ?: listOf(job)
        val emptyCount = dayJobs.count { it.needsPhotos }
        if (emptyCount > 0) {
            AlertDialog.Builder(this)
                .setTitle(R.string.job_menu_archive_day)
                .setMessage(getString(R.string.archive_warn_empty, emptyCount, dayJobs.size))
                .setPositiveButton(R.string.archive_pick_confirm) { _, _ ->
                    performArchive(base, arch, listOf(group))
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            // Stops here so the plain confirmation dialog is not shown as well.
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.job_menu_archive_day)
            .setMessage(getString(R.string.job_archive_day_confirm, folderName))
            .setPositiveButton(R.string.archive_pick_confirm) { _, _ ->
                performArchive(base, arch, listOf(group))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


    /**
     * The field is prefilled with the stored note. OK writes the text and turns a null text into
     * an empty string, while cancel writes nothing.
     */
    private fun showNoteDialog(job: JobItem) {
        val existing = ObjectExtras.readNote(this, job.uri)
        val input = EditText(this).apply {
            setText(existing)
            hint = getString(R.string.note_hint)
            setPadding(32, 24, 32, 24)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.note_title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ObjectExtras.writeNote(this, job.uri, input.text?.toString().orEmpty())
                toast(getString(R.string.note_saved))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


    /**
     * Login is judged only by a non-blank API token.
     */
    private fun isNetDateLoggedIn(): Boolean = FolderPrefs.getApiToken(this).isNotBlank()


    /**
     * Handles three states: a non-empty list hides the box and the button, an empty list while
     * logged out always shows the login prompt and ignores emptyMessageRes, and an empty list
     * while logged in shows the given message plus a sync button only when loggedInOffersSync is
     * set.
     */
    private fun applyEmptyPanel(
        box: View,
        listView: View,
        txt: TextView,
        btn: MaterialButton,
        empty: Boolean,
        emptyMessageRes: Int,
        loggedInOffersSync: Boolean
    ) {
        box.visibility = if (empty) View.VISIBLE else View.GONE
        listView.visibility = if (empty) View.GONE else View.VISIBLE
        if (!empty) {
            btn.visibility = View.GONE
            // The listener is removed as well, so a hidden button keeps no old action.
            btn.setOnClickListener(null)
            return
        }
        if (!isNetDateLoggedIn()) {
            txt.setText(R.string.empty_need_login)
            btn.visibility = View.VISIBLE
            btn.setText(R.string.empty_action_login)
            btn.setOnClickListener {
                startLoginFlow()
            }
            return
        }
        txt.setText(emptyMessageRes)
        if (loggedInOffersSync) {
            btn.visibility = View.VISIBLE
            btn.setText(R.string.empty_action_sync)
            btn.setOnClickListener {
                // In sub panel 5 both past-load flags are cleared before the forced reload; any
                // other panel runs the general sync.
                if (appointmentsSubPanel == 5) {
                    appointmentPastLoaded = false
                    sessionPastFetched = false
                    ensurePastAppointmentsLoaded(force = true)
                } else {
                    runNetDateAppointmentSync(true)
                }
            }
        } else {
            btn.visibility = View.GONE
            btn.setOnClickListener(null)
        }
    }


    /**
     * The home list always offers sync when logged in.
     */
    private fun applyHomeEmpty(empty: Boolean) {
        // Views may not be bound yet
        if (!::boxHomeEmpty.isInitialized) return
        applyEmptyPanel(
            boxHomeEmpty,
            listHome,
            txtHomeEmpty,
            btnHomeEmptyAction,
            empty,
            R.string.home_empty,
            loggedInOffersSync = true
        )
    }


    private fun applyApptEmpty(empty: Boolean, messageRes: Int, offerSync: Boolean) {
        // Views may not be bound yet
        if (!::boxApptEmpty.isInitialized) return
        applyEmptyPanel(
            boxApptEmpty,
            listAppointments,
            txtApptEmpty,
            btnApptEmptyAction,
            empty,
            messageRes,
            offerSync
        )
    }


    /**
     * force skips only the onboarding check; an open tour still blocks a restart, and each start
     * begins at step 0.
     */
    private fun showProjektTour(force: Boolean = false) {
        if (projektTourVisible) return
        if (!force && FolderPrefs.isOnboardingDone(this)) return
        projektTourVisible = true
        projektTourStep = 0
        showProjektTourStep()
    }


    /**
     * Saving the onboarding flag makes later non-forced showProjektTour calls return early.
     */
    private fun finishProjektTour() {
        projektTourVisible = false
        FolderPrefs.setOnboardingDone(this)
    }


    // Shows a loaded calendar day, unless a newer load or another day has been selected meanwhile
    private fun applyCalendarDay(
        gen: Int,
        yymmdd: String,
        jobs: List<JobItem>,
        cloudStatusByUri: Map<String, NextcloudDokuSync.FolderCloudStatus>,
        fromNextcloudApi: Boolean
    ) {
        // A result from load 3 that arrives after load 4 has started is dropped, and so is one for
        // a day that is no longer selected.
        if (isFinishing || gen != calendarRefreshGen || selectedCalendarYymmdd != yymmdd) return
        calendarJobs.clear()
        calendarJobs.addAll(sortJobsByAppointmentTime(jobs, yymmdd))
        calendarCloudStatusByUri.clear()
        calendarCloudStatusByUri.putAll(cloudStatusByUri)
        calendarAdapter.notifyDataSetChanged()

        val dayLabel = ObjectJobs.formatYymmddDe(yymmdd)
        if (calendarJobs.isEmpty()) {
            txtCalendarDayStatus.text = getString(R.string.calendar_day_empty, dayLabel)
            // An empty day shows only the status text and hides the list.
            listCalendarJobs.visibility = View.GONE
            return
        }
        // Jobs without a day folder (archived) are left out of the open count; jobs still in a day
        // folder add the not-archived note, as in refreshCalendar.
        val open = calendarJobs.count { it.needsPhotos && !it.parentDayFolder.isNullOrBlank() }
        val folderMissing = calendarJobs.any { !it.parentDayFolder.isNullOrBlank() }
        var cloudOpen = 0
        // Open cloud items are summed only for API results; statuses with 2 and 1 open give " ·
        // Cloud offen: 3".
        if (fromNextcloudApi) {
            for (status in cloudStatusByUri.values) {
                cloudOpen += status.open
            }
        }
        txtCalendarDayStatus.text = buildString {
            append(getString(R.string.calendar_day_count, dayLabel, calendarJobs.size))
            if (folderMissing) append(" · noch nicht archiviert")
            if (open > 0) {
                append(getString(R.string.home_progress_open, open))
            }
            if (fromNextcloudApi && cloudOpen > 0) {
                append(" · Cloud offen: ")
                append(cloudOpen)
            }
        }
        listCalendarJobs.visibility = View.VISIBLE
    }


    private fun showProjektTourStep() {
        val titles = intArrayOf(R.string.tour_1_title, R.string.tour_2_title, R.string.tour_3_title)
        val bodies = intArrayOf(R.string.tour_1_body, R.string.tour_2_body, R.string.tour_3_body)
        val lastIndex = titles.lastIndex
        // The clamp keeps an out-of-range step usable; a stored 5 shows index 2, the last step.
        val step = projektTourStep.coerceIn(0, lastIndex)
        val view = layoutInflater.inflate(R.layout.dialog_projekt_tour, null)
        view.findViewById<TextView>(R.id.txtTourStep).text = getString(R.string.tour_step, step + 1, 3)
        view.findViewById<TextView>(R.id.txtTourTitle).setText(titles[step])
        view.findViewById<TextView>(R.id.txtTourBody).setText(bodies[step])
        // Every step is a separate dialog, and cancelling it ends the tour the same way as
        // skipping.
        val builder = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .setOnCancelListener { finishProjektTour() }
        builder.setNegativeButton(R.string.tour_skip) { _, _ -> finishProjektTour() }
        if (step > 0) {
            // Back appears only from the second step on; it stores the previous index and rebuilds
            // the dialog.
            builder.setNeutralButton(R.string.tour_back) { _, _ ->
                projektTourStep = step - 1
                showProjektTourStep()
            }
        }
        // Im ersten Schritt führt der Hauptknopf ohne Anmeldung direkt zum Login.
        val positive = when {
            // The login check comes before the last-step check, so an unauthenticated first step
            // always offers login.
            step == 0 && !isNetDateLoggedIn() -> R.string.tour_login
            step >= lastIndex -> R.string.tour_done
            else -> R.string.tour_next
        }
        builder.setPositiveButton(positive) { _, _ ->
            if (step == 0 && !isNetDateLoggedIn()) {
                finishProjektTour()
                startLoginFlow()
            } else if (step >= lastIndex) {
                finishProjektTour()
            } else {
                projektTourStep = step + 1
                showProjektTourStep()
            }
        }
        builder.show()
    }


    private fun showOnboardingDialog() {
        showProjektTour(true)
    }


    private fun setActivePhotoTarget(name: String, uri: Uri, toastMsg: Boolean = false) {
        // Saves the folder as the active photo target and also records it in the recent list; the
        // toast is optional.
        FolderPrefs.setActivePhotoTarget(this, name, uri)
        FolderPrefs.addRecent(this, name, uri)
        if (toastMsg) {
            toast(getString(R.string.photo_target_set, name))
        }
    }


    private fun launchCameraInto(folderUri: Uri, folderName: String = "") {
        // Ordnername: übergeben, sonst aktives Fotoziel, sonst aktueller Explorer-Ordner.
        val name = folderName.ifBlank {
            FolderPrefs.getActivePhotoName(this).ifBlank {
                explorerStack.lastOrNull()?.name ?: getString(R.string.browse_folder)
            }
        }
        startActivity(CaptureActivity.intent(this, folderUri, name))
    }


    private fun ensureExplorerStamm() {
        // Both conditions are needed; an empty stack after preparation still falls through to
        // opening the root.
        if (explorerPrepared && explorerStack.isNotEmpty()) {
            loadExplorerCurrent()
            return
        }
        openStammRoot(false)
        explorerPrepared = true
    }


    private fun sortJobsByAppointmentTime(jobs: List<JobItem>, dayYymmdd: String? = null): List<JobItem> {
        if (jobs.isEmpty()) {
            return jobs
        }
        // The day is the argument if it has six characters after trimming, else the first job's
        // day, else today.
        val day = dayYymmdd?.trim()?.takeIf { it.length == 6 }
            ?: jobs.firstOrNull()?.dayYymmdd?.trim()?.takeIf { it.length == 6 }
            ?: FolderHelper.todayYymmdd()
        val isoDay = yymmddToIsoDate(day)
        // Any failure reading the cache is treated as no appointments, which leads to a plain
        // title sort.
        val dayAppointments = try {
            NetDateAppointmentSync.loadCachedAppointments(this).filter { appointment ->
                val date = appointment.terminDatum.trim().take(10)
                // An appointment counts for the day if its date prefix equals the ISO day or
                // converts back to the same yymmdd.
                date == isoDay || NetDateAppointmentMapper.isoToYymmdd(date) == day
            }
        } catch (_: Exception) {
            emptyList()
        }

        // Startzeit des passenden Termins als "HH:MM"; ohne Treffer ans Ende sortieren.
        fun timeKey(job: JobItem): String = sortJobsByAppointmentTimeKey(dayAppointments, this, job)

        if (dayAppointments.isEmpty()) {
            // Without appointments for the day, the order is by title alone.
            return jobs.sortedBy { it.title }
        }
        return jobs.sortedWith(compareBy<JobItem> { timeKey(it) }.thenBy { it.title })
    }


    private fun yymmddToIsoDate(yymmdd: String): String {
        if (yymmdd.length != 6) {
            return NetDateAppointmentMapper.todayIso()
        }
        return try {
            val yy = yymmdd.substring(0, 2).toInt()
            // Zweistellige Jahre ab 70 gelten als 19xx.
            val century = if (yy >= 70) 1900 else 2000
            String.format("%04d-%s-%s", century + yy, yymmdd.substring(2, 4), yymmdd.substring(4, 6))
        } catch (_: Exception) {
            NetDateAppointmentMapper.todayIso()
        }
    }


    /** Lädt die heutigen Jobs nach Termin-Uhrzeit sortiert samt Cloud-Status im Hintergrund und aktualisiert dann die Startseite. */
    private fun refreshHome() {
        // The generation is taken before the work is queued, so each call carries its own number.
        val gen = ++homeRefreshGen
        ioExecutor.execute {
            try {
                // The cloud config is refreshed only when an API token is stored; errors are
                // ignored so the rest of the refresh still runs.
                if (FolderPrefs.getApiToken(this).isNotBlank()) {
                    NextcloudDokuSync.refreshCachedConfig(this)
                }
            } catch (_: Exception) {
            }
            fun loadJobs(): List<JobItem> {
                return sortJobsByAppointmentTime(
                    ObjectJobs.listHomeJobs(this),
                    FolderHelper.todayYymmdd(),
                )
            }
            val dayJobs = try {
                loadJobs()
            } catch (_: Exception) {
                emptyList()
            }
            val (doneCount, totalScore) = ObjectJobs.completionForJobs(dayJobs)
            // Derived by subtraction; for example, a score of 5 with 2 done gives 3.
            val totalCount = totalScore - doneCount
            val archiveDays = try {
                ObjectJobs.listPendingArchiveDays(this)
            } catch (_: Exception) {
                emptyList()
            }
            val cloudUiOn = NextcloudDokuSync.isUiEnabled(this)
            // Totals stay null when the cloud UI is off, and a failed computation shows zeros
            // instead.
            val totals = if (cloudUiOn) {
                try {
                    NextcloudDokuSync.computeTotals(this)
                } catch (_: Exception) {
                    NextcloudDokuSync.Totals(0, 0)
                }
            } else {
                null
            }
            val folderStatuses = if (cloudUiOn) {
                // Statuses are keyed by the job URI string; a job whose lookup fails gets an
                // all-zero status.
                dayJobs.associate { job ->
                    job.uri.toString() to try {
                        NextcloudDokuSync.statusForJob(this, job)
                    } catch (_: Exception) {
                        NextcloudDokuSync.FolderCloudStatus(0, 0)
                    }
                }
            } else {
                emptyMap<String, NextcloudDokuSync.FolderCloudStatus>()
            }
            val todayYm = FolderHelper.todayYymmdd()
            // Splits the pending archive days into today and the number of other days.
            val todayHasData = archiveDays.any { it.yymmdd == todayYm }
            val pastDayCount = archiveDays.count { it.yymmdd != todayYm }
            // The collected results are applied on the main thread, because views can only be
            // changed there.
            runOnUiThread {
                refreshHomeResult(
                    this,
                    gen,
                    dayJobs,
                    folderStatuses,
                    totalScore,
                    totalCount,
                    doneCount,
                    totals,
                    todayHasData,
                    pastDayCount,
                )
            }
        }
    }




    /**
     * All lateinit views used here must be assigned before this runs; reading one that is not yet
     * assigned throws UninitializedPropertyAccessException.
     */
    private fun setupAppointments() {
        appointmentAdapter = AppointmentAdapter(termineListItems)
        listAppointments.adapter = appointmentAdapter

        // getOrNull returns null for a position outside the list, which reaches the no-op branch
        // instead of throwing.
        listAppointments.setOnItemClickListener { _, _, position, _ ->
            when (val item = termineListItems.getOrNull(position)) {
                is TermineListItem.Appt -> onAppointmentTileClick(item.appointment)
                is TermineListItem.Abs -> showAbsenceInfo(item.absence)
                is TermineListItem.Hol -> showHolidayInfo(item.holiday)
                is TermineListItem.CoEv -> showCompanyEventInfo(item.event)
                null -> Unit
            }
        }
        // Appointments open a menu on long press, while other kinds show the same info as a short
        // click; returning true consumes the event.
        listAppointments.setOnItemLongClickListener { _, _, position, _ ->
            when (val item = termineListItems.getOrNull(position)) {
                is TermineListItem.Appt -> showAppointmentMenu(item.appointment)
                is TermineListItem.Abs -> showAbsenceInfo(item.absence)
                is TermineListItem.Hol -> showHolidayInfo(item.holiday)
                is TermineListItem.CoEv -> showCompanyEventInfo(item.event)
                null -> Unit
            }
            true
        }

        // onScroll fires on every scroll change, so the calendar collapse state is recomputed
        // continuously while the list moves.
        listAppointments.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(
                view: AbsListView?,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                updateApptCalendarCollapseFromScroll()
            }

            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
        })

        // Without a configured sync the button prompts for login and opens the account sheet
        // instead of syncing; folders are never written from here.
        btnApptRefresh.setOnClickListener {
            if (NetDateAppointmentSync.isConfigured(this)) {
                runNetDateAppointmentSync(
                    showToast = true,
                    writeAblageFolders = false,
                )
            } else {
                toast(getString(R.string.appt_need_login))
                showAccountSheet()
            }
        }

        swipeAppointments.setColorSchemeResources(R.color.nd_accent)
        // The pull gesture starts only when the list cannot scroll further up; when the list is
        // hidden, false is returned so the gesture is always allowed.
        swipeAppointments.setOnChildScrollUpCallback { _, _ ->
            if (listAppointments.visibility == View.VISIBLE) {
                listAppointments.canScrollVertically(-1)
            } else {
                false
            }
        }
        swipeAppointments.setOnRefreshListener {
            if (!NetDateAppointmentSync.isConfigured(this)) {
                // The refresh indicator is switched off here because no sync will run to end it.
                swipeAppointments.isRefreshing = false
                toast(getString(R.string.appt_need_login))
                showAccountSheet()
                return@setOnRefreshListener
            }
            runNetDateAppointmentSync(showToast = true, fromPullRefresh = true, writeAblageFolders = false)
        }

        setupApptWeekdayHeaders()
        // Month 0 wraps to month 11 of the previous year. For example, year Y month 0 becomes year
        // Y−1 month 11, and any other month just decreases by one.
        btnApptMonthPrev.setOnClickListener {
            if (apptCalDisplayMonth == 0) {
                apptCalDisplayMonth = 11
                apptCalDisplayYear--
            } else {
                apptCalDisplayMonth--
            }
            renderApptMonthGrid()
        }
        // Month 11 wraps to month 0 of the following year, mirroring the previous-month button.
        btnApptMonthNext.setOnClickListener {
            if (apptCalDisplayMonth == 11) {
                apptCalDisplayMonth = 0
                apptCalDisplayYear++
            } else {
                apptCalDisplayMonth++
            }
            renderApptMonthGrid()
        }

        // Recomputes the displayed month and the selected day at setup time, overriding the values
        // the fields took at construction.
        val now = Calendar.getInstance()
        apptCalDisplayYear = now.get(Calendar.YEAR)
        apptCalDisplayMonth = now.get(Calendar.MONTH)
        selectedApptCalIso = NetDateAppointmentMapper.todayIso()

        setupAppointmentFilters()

        updateAppointmentStatusLine()
    }


    private fun setupAppointmentFilters() {
        // The flag is cleared before the listeners are attached so that rebuilding the spinners
        // cannot trigger preference writes.
        apptFilterSpinnersReady = false
        spinnerApptFilterProject.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!apptFilterSpinnersReady) return
                // Items that are not ApptFilterOption are ignored.
                val option = parent?.getItemAtPosition(position) as? ApptFilterOption ?: return
                // The new project id is saved first, then the team spinner is rebuilt without
                // restoring a saved choice and the team id is set to 0, so a team chosen under the
                // previous project is not kept.
                FolderPrefs.setFilterProjectId(this@MainActivity, option.id)
                rebuildApptTeamFilterSpinner(selectSaved = false)
                FolderPrefs.setFilterTeamId(this@MainActivity, 0)
                applyAppointmentsFilter()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinnerApptFilterTeam.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!apptFilterSpinnersReady) return
                val option = parent?.getItemAtPosition(position) as? ApptFilterOption ?: return
                FolderPrefs.setFilterTeamId(this@MainActivity, option.id)
                applyAppointmentsFilter()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        rebuildApptFilterSpinners()
    }

    private fun rebuildApptFilterSpinners() {
        // Returns without doing anything if the views have not been bound yet, so this can be
        // called before the spinners exist.
        if (!::spinnerApptFilterProject.isInitialized) return
        val spProject = spinnerApptFilterProject
        apptFilterSpinnersReady = false
        val projectMap = linkedMapOf<Int, String>()
        for (a in appointmentAllCached) {
            // Appointments with no positive project id get no option. The linked map keeps one
            // entry per id, and a later appointment's title overwrites an earlier one.
            if (a.projectId <= 0) continue
            val title = a.projectName.ifBlank { "Projekt ${a.projectId}" }
            projectMap[a.projectId] = title
        }
        // Position 0 is always the "all projects" option with id 0, which the filters read as "no
        // restriction"; real projects follow in ascending id order.
        val projectItems = buildList<ApptFilterOption> {
            add(ApptFilterOption(0, getString(R.string.appt_filter_all_projects)))
            projectMap.entries.sortedBy { it.key }.forEach { (id, title) ->
                add(ApptFilterOption(id, title))
            }
        }
        // Projektfilter: ohne Label, nur Panel-Feld.
        val projectAdapter = object : ArrayAdapter<ApptFilterOption>(this, R.layout.spinner_appt_filter_panel_item, projectItems) {
            // The collapsed field shows no text at all; only the dropdown rows show the option
            // titles.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    (this as? TextView)?.text = ""
                }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getDropDownView(position, convertView, parent)
                (v as? TextView)?.text = getItem(position)?.label.orEmpty()
                return v
            }
        }
        spProject.adapter = projectAdapter
        val savedProj = FolderPrefs.getFilterProjectId(this)
        val pIdx = projectItems.indexOfFirst { it.id == savedProj }.coerceAtLeast(0)
        // A saved project that no longer occurs in the cache is reset to 0. Example: saved id 12
        // with no appointment in project 12 sets the pref to 0, and the next line then finds index
        // 0.
        if (savedProj > 0 && projectItems.none { it.id == savedProj }) {
            FolderPrefs.setFilterProjectId(this, 0)
        }
        // Re-reads the pref after the possible reset, and uses false for the animate argument to
        // setSelection.
        spProject.setSelection(projectItems.indexOfFirst { it.id == FolderPrefs.getFilterProjectId(this) }.coerceAtLeast(0), false)
        rebuildApptTeamFilterSpinner(selectSaved = true)
        apptFilterSpinnersReady = true
    }


    /**
     * Team options come only from appointments in the active project, or from all appointments
     * when the project id is 0. With selectSaved false, the stored team is cleared and "all teams"
     * is selected.
     */
    private fun rebuildApptTeamFilterSpinner(selectSaved: Boolean) {
        val activeProjectId = FolderPrefs.getFilterProjectId(this)
        val teamMap = linkedMapOf<Int, String>()
        for (a in appointmentAllCached) {
            if (activeProjectId > 0 && a.projectId != activeProjectId) continue
            // A null team id counts as 0 and is skipped, like non-positive ids.
            val teamId = a.teamId ?: 0
            if (teamId <= 0) continue
            val title = a.teamName.ifBlank { "Team $teamId" }
            teamMap[teamId] = title
        }
        val teamItems = buildList<ApptFilterOption> {
            add(ApptFilterOption(0, getString(R.string.appt_filter_all_teams)))
            teamMap.entries.sortedBy { it.key }.forEach { (id, title) ->
                add(ApptFilterOption(id, title))
            }
        }
        // Teamfilter: ohne Label, nur Panel-Feld.
        val teamAdapter = object : ArrayAdapter<ApptFilterOption>(this, R.layout.spinner_appt_filter_panel_item, teamItems) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    (this as? TextView)?.text = ""
                }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getDropDownView(position, convertView, parent)
                (v as? TextView)?.text = getItem(position)?.label.orEmpty()
                return v
            }
        }
        spinnerApptFilterTeam.adapter = teamAdapter
        if (!selectSaved) {
            FolderPrefs.setFilterTeamId(this, 0)
            spinnerApptFilterTeam.setSelection(0, false)
        } else {
            val savedTeam = FolderPrefs.getFilterTeamId(this)
            val tIdx = teamItems.indexOfFirst { it.id == savedTeam }.coerceAtLeast(0)
            // A saved team that is absent from the (possibly project-narrowed) list is cleared
            // back to 0. Example: switching to a project without that team falls back to "all
            // teams".
            if (savedTeam > 0 && teamItems.none { it.id == savedTeam }) {
                FolderPrefs.setFilterTeamId(this, 0)
                spinnerApptFilterTeam.setSelection(0, false)
            } else {
                spinnerApptFilterTeam.setSelection(tIdx, false)
            }
        }
    }


    /**
     * A stored id of 0 disables that filter. Because a null teamId counts as 0, an active team
     * filter hides appointments that have no team.
     */
    private fun matchesAppointmentFilter(a: NetDateAppointmentMapper.Appointment): Boolean {
        val projectId = FolderPrefs.getFilterProjectId(this)
        val teamId = FolderPrefs.getFilterTeamId(this)
        if (projectId > 0 && a.projectId != projectId) return false
        if (teamId > 0 && (a.teamId ?: 0) != teamId) return false
        return true
    }


    /**
     * Own absences always pass once a team or project is selected, and with neither selected every
     * absence passes. Team absences need a team or project match, and any other absence passes
     * only in office mode.
     */
    private fun matchesAbsenceFilter(abs: NetDateAbsenceMapper.Absence): Boolean {
        val officeMode = FolderPrefs.isOfficeMode(this)

        val projectId = FolderPrefs.getFilterProjectId(this)
        val teamId = FolderPrefs.getFilterTeamId(this)

        // Team gewählt => eigene + passende Team-Abwesenheiten zeigen
        if (teamId > 0) {
            if (abs.isOwn) return true
            if (abs.isTeamAbsence()) {
                // 1) teamId passt direkt
                if (abs.teamId == teamId) return true

                // 2) Fallback: falls teamId nicht passt, über Termine-Cache per Teamname auf Team mappen
                if (abs.teamName.isNotBlank()) {
                    // The name fallback compares the trimmed appointment team name, ignoring case,
                    // with the absence's team name as given, and only among appointments of the
                    // selected team.
                    return appointmentAllCached.any { a ->
                        (a.teamId ?: 0) == teamId &&
                            a.teamName.trim().equals(abs.teamName, ignoreCase = true)
                    }
                }
                return false
            }
            // Sonstige Abwesenheiten abhängig vom Büro-Modus
            return officeMode
        }

        // Kein Team und kein Projekt gewählt => alle zeigen
        if (projectId <= 0) return true

        // Kein Team, aber Projekt gewählt => Abwesenheiten nur für Teams, die im Projekt Termine haben
        if (abs.isOwn) return true
        // Team ids and names are collected from appointments of the selected project only. An
        // empty result, such as a project with no cached appointments, rejects every team absence.
        if (abs.isTeamAbsence()) {
            // Teams im gewählten Projekt aus Termine-Cache ableiten
            val projectTeamIds = appointmentAllCached
                .asSequence()
                .filter { it.projectId == projectId }
                .mapNotNull { it.teamId }
                .toSet()

            val projectTeamNames = appointmentAllCached
                .asSequence()
                .filter { it.projectId == projectId }
                .map { it.teamName.trim() }
                .filter { it.isNotEmpty() }
                .toSet()

            if (abs.teamId != null && projectTeamIds.contains(abs.teamId)) return true
            // This name check is exact and case-sensitive against the trimmed appointment team
            // names, unlike the case-insensitive fallback used for a selected team.
            if (abs.teamName.isNotBlank() && projectTeamNames.contains(abs.teamName)) return true

            return false
        }

        // Sonstige Abwesenheiten abhängig vom Büro-Modus
        return officeMode
    }


    private fun filteredAppointmentCache(): List<NetDateAppointmentMapper.Appointment> =
        appointmentAllCached.filter { matchesAppointmentFilter(it) }


    private fun filteredAbsenceCache(): List<NetDateAbsenceMapper.Absence> =
        absenceAllCached.filter { matchesAbsenceFilter(it) }


    /**
     * Rebuilds the header row as seven views of equal weight, so each takes one seventh of the
     * width, in Monday-to-Sunday order.
     */
    private fun setupApptWeekdayHeaders() {
        val row = rowApptWeekdays
        row.removeAllViews()
        listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So").forEach { label ->
            val tv = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = label
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nd_muted))
                textSize = 10f
            }
            row.addView(tv)
        }
    }


    /**
     * Only the first 10 characters of the trimmed date take part, so a value with a time part
     * after the date still counts as today.
     */
    private fun isTodayAppointment(appt: NetDateAppointmentMapper.Appointment): Boolean =
        appt.terminDatum.trim().take(10) == NetDateAppointmentMapper.todayIso()


    private fun onAppointmentTileClick(appt: NetDateAppointmentMapper.Appointment) {
        if (appointmentsSubPanel == 5) {
            showPastAppointmentActions(appt)
        } else {
            openZusatzdatenForAppointmentTile(appt)
        }
    }


    /**
     * The labels and actions lists are filled in step, so the index the dialog returns selects the
     * matching action. In office mode without map navigation, no entry is added and a toast is
     * shown instead of the dialog.
     */
    private fun showPastAppointmentActions(appt: NetDateAppointmentMapper.Appointment) {
        val labels = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        fun add(label: String, action: () -> Unit) {
            labels.add(label)
            actions.add(action)
        }
        if (!FolderPrefs.isOfficeMode(this)) {
            add(getString(R.string.appt_menu_create_folder)) {
                createDokuFolderForAppointment(appt)
            }
        }
        if (appt.hasMapNavigation()) {
            add(getString(R.string.appt_menu_navigate)) {
                openAppointmentNavigation(appt)
            }
        }
        if (labels.isEmpty()) {
            toast(getString(R.string.appt_folder_office))
            return
        }
        AlertDialog.Builder(this)
            .setTitle(appt.displayTitle.ifBlank { getString(R.string.appt_menu_title) })
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


    /** Legt den Doku-Ordner für einen Termin im Hintergrund an. */
    private fun createDokuFolderForAppointment(appt: NetDateAppointmentMapper.Appointment) {
        // The method checks office mode and storage itself, so it refuses even when it is reached
        // from somewhere other than the menu.
        if (FolderPrefs.isOfficeMode(this)) {
            toast(getString(R.string.appt_folder_office))
            return
        }
        if (!NetDateAppointmentSync.hasFolderForAblage(this)) {
            toast(getString(R.string.appt_folder_need_storage))
            return
        }
        val dateIso = appt.terminDatum.trim().take(10)
        // A date shorter than 10 characters cannot form a full ISO day, so the method stops with
        // the failure toast before any background work starts.
        if (dateIso.length < 10) {
            toast(getString(R.string.appt_folder_fail))
            return
        }
        // The loading text stays until updateAppointmentStatusLine runs on the UI thread after
        // the background task finishes.
        txtApptStatus.text = getString(R.string.appt_status_loading)
        ioExecutor.execute {
            val created = try {
                NetDateAppointmentSync.createDokuFolderStructure(this, appt, dateIso)
            } catch (e: Exception) {
                Log.e("MainActivity", "createDokuFolderStructure", e)
                // An exception is logged and then treated like an empty result, so both cases end
                // in the same failure toast.
                null
            }
            runOnUiThread {
                // The activity may be finishing or destroyed by the time the background work
                // completes; the UI is then left untouched.
                if (isFinishing || isDestroyed) return@runOnUiThread
                updateAppointmentStatusLine()
                if (created.isNullOrEmpty()) {
                    toast(getString(R.string.appt_folder_fail))
                } else {
                    // Every created folder is registered as photo target and recent folder before the
                    // home list, the calendar and the browser are refreshed, so those refreshes see
                    // the new folders; the last one stays the active photo target.
                    for (folder in created) {
                        setActivePhotoTarget(folder.name, folder.uri)
                    }
                    refreshActiveFolderChip()
                    updateFolderTreeHint()
                    NetDateAppointmentSync.markAppointmentFiledLocally(this, appt, dateIso)
                    toast(createdFolderToastMessage(created))
                    // A visible tree-only browser is moved back to its default start directory and
                    // relisted; otherwise only the start directory is synced from the mode.
                    if (folderBrowserVisible && folderBrowserPanelIsTreeOnly()) {
                        folderBrowserTargetDirectory = folderBrowserDefaultStartDirectory()
                        refreshFolderBrowserPanelListing()
                    } else {
                        syncFolderBrowserStartDirectoryFromMode()
                    }
                    // The files part tree is rebuilt only while currentSubPanel is 3.
                    if (currentSubPanel == 3) {
                        rebuildAppointmentFilesPartTree()
                    }
                }
            }
        }
    }


    /** Home list with the active photo target; reloaded when it is shown. */
    private fun refreshActiveFolderChip() {
        if (::panelHome.isInitialized && panelHome.visibility == View.VISIBLE) refreshHome()
    }


    /** The folder calendar marks days with job folders; new folders change those marks. */
    private fun updateFolderTreeHint() {
        refreshCalendar()
    }


    /** "Ordner angelegt" when at least one folder is new, otherwise "schon vorhanden". */
    private fun createdFolderToastMessage(created: List<FolderHelper.CreatedObject>): String =
        getString(if (created.any { it.newlyCreated }) R.string.appt_folder_created else R.string.appt_folder_exists)


    /** The explorer panel is the folder browser of the Ablage. */
    private val folderBrowserVisible: Boolean
        get() = ::panelExplorer.isInitialized && panelExplorer.visibility == View.VISIBLE


    /** True while the explorer lists the folder tree rather than the recent folders. */
    private fun folderBrowserPanelIsTreeOnly(): Boolean = !showingRecents


    /** The folder the explorer lists; setting it restarts the folder stack there. */
    private var folderBrowserTargetDirectory: DocumentFile?
        get() = explorerStack.lastOrNull()
        set(value) {
            explorerStack.clear()
            if (value != null) explorerStack.addLast(value)
        }


    /** The Stamm root (SAF base folder), or null without a readable base folder. */
    private fun folderBrowserDefaultStartDirectory(): DocumentFile? =
        FolderPrefs.getBaseUri(this)?.let { DocumentFile.fromTreeUri(this, it) }


    private fun refreshFolderBrowserPanelListing() {
        loadExplorerCurrent()
    }


    /** A hidden explorer opens at the Stamm root again the next time it is shown. */
    private fun syncFolderBrowserStartDirectoryFromMode() {
        explorerPrepared = false
    }


    /** The Ablage sub-panel shown (PANEL_EXPLORER is 3). */
    private val currentSubPanel: Int
        get() = ablageSubPanel


    private fun rebuildAppointmentFilesPartTree() {
        if (explorerStack.isNotEmpty()) loadExplorerCurrent() else openStammRoot(false)
    }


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
     * Only own absences that are not team absences are listed. compareByDescending on the boolean
     * puts today's and upcoming entries first, and start, end and id then give a stable order.
     */
    private fun applyMyVacationFilter() {
        val today = NetDateAppointmentMapper.todayIso()
        val all = absenceAllCached
            .filter { it.isOwn && !it.isTeamAbsence() }
            .sortedWith(
                compareByDescending<NetDateAbsenceMapper.Absence> { it.covers(today) || it.startsAfter(today) }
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
     * Keeps company events that are not past, ordered by date and then start time.
     */
    private fun activeCompanyEvents(): List<NetDateAbsenceMapper.CompanyEvent> =
        companyEventAllCached
            .filter { it.isNotPast() }
            .sortedWith(compareBy({ it.eventDate }, { it.uhrzeitStart }))


    /** Sort keys for company events: eventDate, then uhrzeitStart. */
    private fun NetDateAbsenceMapper.CompanyEvent.sortKeyDate(): String =
        eventDate.trim().take(10)


    /**
     * Only the first five characters (HH:mm) are kept, and a blank start time becomes "00:00", so
     * events without a time sort first within their day under string comparison.
     */
    private fun NetDateAbsenceMapper.CompanyEvent.sortKeyTime(): String =
        uhrzeitStart.trim().take(5).ifBlank { "00:00" }


    /** Unread BetriebsInfos for nav badge */
    private fun unseenCompanyEventCount(): Int {
        // An active event counts as unseen when its id is missing from the stored set.
        val seen = FolderPrefs.getSeenCompanyEventIds(this)
        return activeCompanyEvents().count { it.id !in seen }
    }


    private fun applyCompanyEventBadge() {
        // bottomNav is lateinit, so reading it before assignment would throw; an early call simply
        // does nothing.
        if (!::bottomNav.isInitialized) return
        val count = unseenCompanyEventCount()
        for (navId in listOf(
            R.id.nav_appointments,
            R.id.nav_hub_termine,
        )) {
            // Items absent from the current menu are skipped, so no badge is created for them.
            bottomNav.menu.findItem(navId) ?: continue
            if (count > 0) {
                val badge = bottomNav.getOrCreateBadge(navId)
                badge.isVisible = true
                badge.number = count
                badge.backgroundColor = ContextCompat.getColor(this, R.color.nd_company)
            } else {
                // A count of zero removes the badge instead of showing "0".
                bottomNav.removeBadge(navId)
            }
        }
    }


    private fun markActiveCompanyEventsSeen() {
        val ids = activeCompanyEvents().map { it.id }
        // With no active events there is nothing to store, so preferences and the badge are left
        // untouched.
        if (ids.isEmpty()) return
        FolderPrefs.markCompanyEventsSeen(this, ids)
        // Recounting right away hides the badge as soon as the events are marked seen.
        applyCompanyEventBadge()
    }


    private fun appointmentsForIsoDate(iso: String): List<Appointment> {
        // Cutting to ten characters reduces a value with a time suffix to its yyyy-MM-dd part.
        val day = iso.trim().take(10)
        // Fall back to the day extras only when the filtered cache has nothing for this day.
        val fromCache = filteredAppointmentCache().filter { it.terminDatum.trim().take(10) == day }
        if (fromCache.isNotEmpty()) return fromCache
        // Extras are checked against matchesAppointmentFilter here, while the cache entries come
        // from filteredAppointmentCache.
        return appointmentDayExtras.filter {
            it.terminDatum.trim().take(10) == day && matchesAppointmentFilter(it)
        }
    }


    /** Projektfarbe pro Tag im Terminkalender */
    private fun projectColorsByDate(): Map<String, List<Int>> {
        // Used when parseHexColor cannot read an appointment's projectColor.
        val fallback = ContextCompat.getColor(this, R.color.nd_accent)
        // The outer map keeps days in first-seen order; each inner map counts how many
        // appointments of that day use each colour.
        val byDay = linkedMapOf<String, MutableMap<Int, Int>>()
        fun absorb(list: List<Appointment>) {
            for (appt in list) {
                if (!matchesAppointmentFilter(appt)) continue
                val day = appt.terminDatum.trim().take(10)
                // Dates shorter than yyyy-MM-dd cannot match a cell and are skipped.
                if (day.length < 10) continue
                val color = AppointmentTileStyle.parseHexColor(appt.projectColor, fallback)
                val counts = byDay.getOrPut(day) { mutableMapOf() }
                counts[color] = (counts[color] ?: 0) + 1
            }
        }
        absorb(appointmentAllCached)
        absorb(appointmentDayExtras)
        // Colours are ordered by count, most frequent first: counts A=2, B=1 give [A, B]. The
        // stable sort keeps first-seen order on ties, and apptDayCell fills the cell with the
        // first colour.
        return byDay.mapValues { (_, counts) ->
            counts.entries.sortedByDescending { it.value }.map { it.key }
        }
    }


    /** ISO dates covered by the filtered absences. */
    private fun absenceDaysSet(): Set<String> {
        val set = mutableSetOf<String>()
        for (a in filteredAbsenceCache()) {
            val s = a.startDate.trim().take(10)
            val e = a.endDate.trim().take(10)
            // An absence missing either full date is left out entirely.
            if (s.length < 10 || e.length < 10) continue
            try {
                val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                val cal = java.util.Calendar.getInstance()
                // A null parse result skips this absence with continue.
                cal.time = fmt.parse(s) ?: continue
                val end = fmt.parse(e) ?: continue
                // The range is inclusive: equal start and end add one day, and an end before the
                // start adds none.
                while (!cal.time.after(end)) {
                    set.add(fmt.format(cal.time))
                    cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
                }
            } catch (_: Exception) {
                // If parsing throws, only the start day is marked.
                set.add(s)
            }
        }
        return set
    }


    /**
     * Holidays mark single days only, with no range expansion.
     */
    private fun holidayDaysSet(): Set<String> =
        holidayAllCached.map { it.date.trim().take(10) }.filter { it.length >= 10 }.toSet()


    private fun companyEventDaysSet(): Set<String> =
        companyEventAllCached.map { it.eventDate.trim().take(10) }.filter { it.length >= 10 }.toSet()


    private fun renderApptMonthGrid() {
        // Rendering before the views are bound is a no-op.
        if (!::gridApptMonthDays.isInitialized) return
        val titleFmt = SimpleDateFormat("MMMM yyyy", Locale.GERMANY)
        // Only the date fields are set, so the title shows the displayed month whatever the
        // current time.
        val titleCal = Calendar.getInstance().apply { set(apptCalDisplayYear, apptCalDisplayMonth, 1) }
        txtApptMonthTitle.text = titleFmt.format(titleCal.time)

        val projectColors = projectColorsByDate()
        val vacationDays = absenceDaysSet()
        val holidayDays = holidayDaysSet()
        val companyEventDays = companyEventDaysSet()
        val warn = ContextCompat.getColor(this, R.color.nd_warn)
        val photoAccent = ContextCompat.getColor(this, R.color.nd_photo)
        val companyAccent = ContextCompat.getColor(this, R.color.nd_company)
        val todayIso = NetDateAppointmentMapper.todayIso()
        // Clearing first keeps a redraw from appending a second month after the first.
        gridApptMonthDays.removeAllViews()

        // Setting noon keeps the instant well inside the day when reading the weekday.
        val cal = Calendar.getInstance().apply {
            set(apptCalDisplayYear, apptCalDisplayMonth, 1, 12, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Converts Calendar's Sunday=1 to Saturday=7 into a Monday-first offset: Monday 2 gives
        // (2+5)%7=0 and Sunday 1 gives 6 leading blanks.
        val firstDow = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        // 30 dp converted to pixels.
        val cellH = (30 * resources.displayMetrics.density).toInt()

        repeat(firstDow) { gridApptMonthDays.addView(emptyApptDayCell(cellH)) }

        for (day in 1..daysInMonth) {
            val dayCal = Calendar.getInstance().apply {
                set(apptCalDisplayYear, apptCalDisplayMonth, day, 12, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dayCal.time)
            // A mutable copy lets a fallback marker colour be added without touching the shared
            // map.
            val dots = (projectColors[iso] ?: emptyList()).toMutableList()
            val hasVacation = iso in vacationDays
            val hasHoliday = iso in holidayDays
            val hasCompanyEvent = iso in companyEventDays
            // A day without appointments gets one colour by priority company event, holiday,
            // vacation; apptDayCell then fills the cell with it as if it were a project colour.
            if (dots.isEmpty()) {
                when {
                    hasCompanyEvent -> dots.add(companyAccent)
                    hasHoliday -> dots.add(photoAccent)
                    hasVacation -> dots.add(warn)
                }
            }
            val selected = iso == selectedApptCalIso
            val isToday = iso == todayIso
            val hasAbsence = hasVacation || hasHoliday || hasCompanyEvent
            gridApptMonthDays.addView(
                apptDayCell(
                    day = day,
                    iso = iso,
                    projectColors = dots,
                    selected = selected,
                    isToday = isToday,
                    cellH = cellH,
                    hasAbsence = hasAbsence,
                )
            )
        }

        // Pads the last row to seven cells: offset 3 plus 31 days is 34, 34%7=6, so 1 blank
        // follows; a full last row gives (7-0)%7=0.
        val trailing = (7 - ((firstDow + daysInMonth) % 7)) % 7
        repeat(trailing) { gridApptMonthDays.addView(emptyApptDayCell(cellH)) }
    }


    /**
     * Same layout params as a day cell, so blanks take up a column exactly like real days.
     */
    private fun emptyApptDayCell(cellH: Int): View =
        View(this).apply {
            layoutParams = GridLayout.LayoutParams().apply {
                width = 0
                height = cellH
                // Width 0 with weight 1 shares the row width equally among the columns.
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(1, 1, 1, 1)
            }
        }


    private fun apptDayCell(
        day: Int,
        iso: String,
        projectColors: List<Int>,
        selected: Boolean,
        isToday: Boolean,
        cellH: Int,
        hasAbsence: Boolean = false,
    ): View {
        val pad = resources.displayMetrics.density
        return FrameLayout(this).apply {
            layoutParams = GridLayout.LayoutParams().apply {
                width = 0
                height = cellH
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(1, 1, 1, 1)
            }
            // The most frequent colour, or the absence marker colour, becomes the cell fill.
            val solidColor = projectColors.firstOrNull()
            val hasProject = solidColor != null
            addView(TextView(this@MainActivity).apply {
                layoutParams = FrameLayout.LayoutParams(-1, -1)
                text = day.toString()
                gravity = Gravity.CENTER
                textSize = 12f
                setTextColor(
                    ContextCompat.getColor(
                        context,
                        when {
                            // White text stays readable on any filled background.
                            selected || hasProject -> android.R.color.white
                            else -> R.color.nd_text
                        }
                    )
                )
                // Background priority is selected, then project colour, then today's outline, else
                // none; a selected day without colour is filled with nd_accent and ringed with
                // nd_text.
                background = when {
                    selected -> GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 6f * pad
                        setColor(solidColor ?: ContextCompat.getColor(context, R.color.nd_accent))
                        setStroke(
                            (2f * pad).toInt(),
                            ContextCompat.getColor(context, R.color.nd_text),
                        )
                    }
                    hasProject -> GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 6f * pad
                        // hasProject is true only when solidColor is non-null, so the assertion
                        // holds.
                        setColor(solidColor!!)
                    }
                    isToday -> GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 6f * pad
                        setStroke((1.2f * pad).toInt(), ContextCompat.getColor(context, R.color.nd_accent))
                        setColor(ContextCompat.getColor(context, R.color.nd_bg))
                    }
                    else -> null
                }
            })
            // Days with several colours show up to three outlined dots along the bottom; colours
            // beyond the third are not drawn.
            if (projectColors.size > 1) {
                addView(LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    layoutParams = FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
                        bottomMargin = (3f * pad).toInt()
                    }
                    for (c in projectColors.take(3)) {
                        addView(View(this@MainActivity).apply {
                            val sz = (5f * pad).toInt()
                            layoutParams = LinearLayout.LayoutParams(sz, sz).apply {
                                marginStart = (1.5f * pad).toInt()
                                marginEnd = (1.5f * pad).toInt()
                            }
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.OVAL
                                setColor(Color.WHITE)
                                setStroke((1.2f * pad).toInt(), c)
                            }
                        })
                    }
                })
            } else if (hasAbsence && hasProject) {
                // A single-colour day with any absence also gets a small nd_warn dot at the bottom
                // corner; this includes days whose only colour is the absence marker itself.
                addView(View(this@MainActivity).apply {
                    val sz = (6f * pad).toInt()
                    layoutParams = FrameLayout.LayoutParams(sz, sz, Gravity.BOTTOM or Gravity.END).apply {
                        bottomMargin = (3f * pad).toInt()
                        marginEnd = bottomMargin
                    }
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(ContextCompat.getColor(context, R.color.nd_warn))
                    }
                })
            }
            // The selection is stored before redrawing so the new grid highlights the tapped day,
            // and the day's appointments are loaded afterwards.
            setOnClickListener {
                selectedApptCalIso = iso
                renderApptMonthGrid()
                loadApptCalendarDay(iso, fetchIfMissing = true)
            }
        }
    }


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
            absence.isTeamAbsence() -> getString(R.string.absence_kind_team)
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
            if (holiday.isFederal()) R.string.holiday_scope_federal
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
                markActiveCompanyEventsSeen()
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
            runOnUiThread { onNetDateSyncFinished(outcome, showToast, dayOnly = false) }
        }
    }


    /** Ergebnis eines NetDate-Terminabgleichs auf dem UI-Thread anwenden. */
    private fun onNetDateSyncFinished(
        outcome: NetDateAppointmentSync.SyncOutcome,
        showToast: Boolean,
        dayOnly: Boolean,
    ) {
        // These run before the isFinishing check, so the running flag and the pull-refresh
        // indicator are reset even when the activity is closing.
        netDateSyncRunning = false
        stopAppointmentPullRefresh()
        if (isFinishing) return
        if (outcome.success) {
            if (showToast) {
                // A single-day sync prefers the message from the outcome and falls back to the
                // generic text; a full sync reports how many appointments were cached.
                val message = if (dayOnly) {
                    outcome.message ?: getString(R.string.appt_day_synced)
                } else {
                    getString(R.string.appt_refresh_ok, outcome.appointmentsCached)
                }
                toast(message)
            }
            bindHubSyncStatus()
            refreshHubTodaySummary()
            if (panelHome.visibility == View.VISIBLE) {
                refreshHome()
            }
            // The caches are refilled only while the appointments panel is visible; otherwise only
            // the status line is updated.
            if (panelAppointments.visibility == View.VISIBLE) {
                appointmentAllCached.clear()
                // Sorted by terminDatum and then by uhrzeitStart, so appointments on the same date
                // are ordered by start time.
                appointmentAllCached.addAll(
                    NetDateAppointmentSync.loadCachedAppointments(this)
                        .sortedWith(
                            compareBy<NetDateAppointmentMapper.Appointment>(
                                { it.terminDatum },
                                { it.uhrzeitStart },
                            )
                        )
                )
                absenceAllCached.clear()
                absenceAllCached.addAll(NetDateAppointmentSync.loadCachedAbsences(this))
                holidayAllCached.clear()
                holidayAllCached.addAll(NetDateAppointmentSync.loadCachedHolidays(this))
                companyEventAllCached.clear()
                companyEventAllCached.addAll(NetDateAppointmentSync.loadCachedCompanyEvents(this))
                rebuildApptFilterSpinners()
                applyAppointmentsFilter()
                offerNewCompanyEventsNotice()
                // Vergangene Termine beim nächsten Öffnen neu laden
                appointmentPastLoaded = false
                sessionPastFetched = false
                if (appointmentsSubPanel == APPT_SUB_PAST) {
                    ensurePastAppointmentsLoaded(true)
                }
            } else {
                updateAppointmentStatusLine()
            }
        } else if (outcome.error != "not_configured") {
            if (isApiAuthError(outcome.error)) {
                handleSessionExpired()
            } else if (showToast) {
                toast(getString(R.string.appt_status_error, outcome.error ?: "?"))
            }
        }
        // Runs in every branch, failures included, so sync status and status line always reflect
        // the outcome.
        bindHubSyncStatus()
        updateAppointmentStatusLine()
    }


    private fun isApiAuthError(message: String?): Boolean {
        // Null becomes an empty string and yields false; matching is case-insensitive by
        // substring, and " (401)" needs the leading space, so "Fehler (401)" matches but
        // "Fehler(401)" does not.
        val m = message?.lowercase(Locale.GERMAN).orEmpty()
        return m.contains("nicht angemeldet") ||
            m.contains("ungültiges token") ||
            m.contains("anmeldung abgelaufen") ||
            m.contains("einrichtung abgelaufen") ||
            m.contains("sitzung abgelaufen") ||
            m.contains(" (401)")
    }


    private fun handleSessionExpired() {
        // Repeated auth errors, for example from several parallel requests, return here while a
        // login is already pending.
        if (sessionExpiredLoginOpen) return
        sessionExpiredLoginOpen = true
        // URL and user are read before the token is cleared so the login can be prefilled; only
        // the token is removed and the push polling is cancelled.
        val url = FolderPrefs.getApiBaseUrl(this)
        val user = FolderPrefs.getApiUsername(this)
        FolderPrefs.clearApiTokenOnly(this)
        PushPollWorker.cancel(this)
        // May be reached from a background thread; the dialog is opened directly on the main
        // thread and posted to it otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            openSessionExpiredLogin(url, user)
        } else {
            runOnUiThread { openSessionExpiredLogin(url, user) }
        }
    }


    private fun openSessionExpiredLogin(savedUrl: String, savedUser: String) {
        // The flag is reset so a later expiry can still open the login.
        if (isFinishing) {
            sessionExpiredLoginOpen = false
            return
        }
        bindHubHeader()
        bindHubSyncStatus()
        refreshHubTiles()
        if (::txtApptStatus.isInitialized) {
            txtApptStatus.text = getString(R.string.appt_session_expired)
        }
        // With a saved URL a cancellable login dialog is prefilled; without one the flag is
        // cleared at once and the full login flow starts with the saved user.
        if (savedUrl.isNotBlank()) {
            showApiLoginDialog(savedUrl, savedUser, sessionExpired = true)
        } else {
            sessionExpiredLoginOpen = false
            startLoginFlow(savedUser)
        }
    }


    /**
     * Returns true only when the active network reports Wi-Fi transport; a missing service,
     * network or capabilities, or any exception, gives false.
     */
    private fun isOnWifi(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } catch (_: Exception) {
            false
        }
    }


    /** Kalenderdaten im Hintergrund laden und danach Monatsraster und Tagesliste aktualisieren. */
    private fun refreshCalendar() {
        // Each call takes a new generation number; for two quick calls with gen 1 and 2, the
        // result of gen 1 finds calendarRefreshGen == 2 and is dropped.
        val gen = ++calendarRefreshGen
        // The day is captured now and used for the job list and its label, while the month shown
        // is later taken from the then-current selectedCalendarYymmdd.
        val day = selectedCalendarYymmdd
        ioExecutor.execute {
            // Each source fails on its own into an empty result, so one error does not block the
            // others.
            val days: Set<String> = try {
                ObjectJobs.listDaysWithJobs(this)
            } catch (_: Exception) {
                emptySet()
            }
            val pending: Set<String> = try {
                ObjectJobs.listPendingArchiveDays(this).map { it.yymmdd }.toSet()
            } catch (_: Exception) {
                emptySet()
            }
            val jobs: List<JobItem> = try {
                val baseUri: Uri? = FolderPrefs.getBaseUri(this)
                if (baseUri != null) {
                    sortJobsByAppointmentTime(ObjectJobs.listJobsForDay(this, baseUri, day, true), day)
                } else {
                    emptyList()
                }
            } catch (_: Exception) {
                emptyList()
            }
            val cloudEnabled = NextcloudDokuSync.isUiEnabled(this)
            // Keyed by the job URI string; a failure for one job yields FolderCloudStatus(0, 0)
            // for it instead of aborting the map.
            val cloudStatus: Map<String, NextcloudDokuSync.FolderCloudStatus> = if (cloudEnabled) {
                jobs.associate { item ->
                    val status = try {
                        NextcloudDokuSync.statusForJob(this, item)
                    } catch (_: Exception) {
                        NextcloudDokuSync.FolderCloudStatus(0, 0)
                    }
                    item.uri.toString() to status
                }
            } else {
                emptyMap()
            }
            runOnUiThread {
                // Results are discarded when the activity is finishing or a newer refresh has
                // started.
                if (isFinishing || gen != calendarRefreshGen) return@runOnUiThread
                daysWithJobs.clear()
                daysWithJobs.addAll(days)
                daysPendingArchive.clear()
                daysPendingArchive.addAll(pending)
                try {
                    // The month grid jumps to the month of the selected day; an unparsable value
                    // leaves the shown month unchanged.
                    val date = SimpleDateFormat("yyMMdd", Locale.GERMANY).parse(selectedCalendarYymmdd)
                    if (date != null) {
                        val cal = Calendar.getInstance()
                        cal.time = date
                        calendarDisplayYear = cal.get(Calendar.YEAR)
                        calendarDisplayMonth = cal.get(Calendar.MONTH)
                    }
                } catch (_: Exception) {
                }
                renderMonthGrid()
                calendarJobs.clear()
                calendarJobs.addAll(jobs)
                calendarCloudStatusByUri.clear()
                calendarCloudStatusByUri.putAll(cloudStatus)
                calendarAdapter.notifyDataSetChanged()
                val dayLabel = ObjectJobs.formatYymmddDe(day)
                if (calendarJobs.isEmpty()) {
                    txtCalendarDayStatus.text = getString(R.string.calendar_day_empty, dayLabel)
                    listCalendarJobs.visibility = View.GONE
                } else {
                    // Only jobs that still have a parent day folder count as open for photos; any
                    // such job marks the day as not archived.
                    val openPhotos = calendarJobs.count { it.needsPhotos && !it.parentDayFolder.isNullOrBlank() }
                    val notArchived = calendarJobs.any { !it.parentDayFolder.isNullOrBlank() }
                    // Sums the open count over all jobs of the day, and is 0 when cloud is off.
                    val openCloud = if (cloudEnabled) cloudStatus.values.sumOf { it.open } else 0
                    val sb = StringBuilder()
                    // Suffixes are appended in a fixed order: not-archived note, open photos, open
                    // cloud items.
                    sb.append(getString(R.string.calendar_day_count, dayLabel, calendarJobs.size))
                    if (notArchived) {
                        sb.append(" · noch nicht archiviert")
                    }
                    if (openPhotos > 0) {
                        sb.append(getString(R.string.home_progress_open, openPhotos))
                    }
                    if (cloudEnabled && openCloud > 0) {
                        sb.append(" · Cloud offen: $openCloud")
                    }
                    txtCalendarDayStatus.text = sb.toString()
                    listCalendarJobs.visibility = View.VISIBLE
                }
            }
        }
    }


    // ── Quick-Actions: Archiv / ZIP / PC ──

    private fun showHomeMoreMenu(anchor: View) {
        // Item ids map to actions in the listener below; with cloud enabled, cloud (id 5) is
        // placed third and archive and pairing move down one place.
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, 1, 0, getString(R.string.home_more_zip))
        popup.menu.add(0, 2, 1, getString(R.string.home_more_pc))
        if (NextcloudDokuSync.isUiEnabled(this)) {
            popup.menu.add(0, 5, 2, getString(R.string.home_more_cloud))
            popup.menu.add(0, 3, 3, getString(R.string.home_more_archive))
            popup.menu.add(0, 4, 4, getString(R.string.home_more_pair_pc))
        } else {
            popup.menu.add(0, 3, 2, getString(R.string.home_more_archive))
            popup.menu.add(0, 4, 3, getString(R.string.home_more_pair_pc))
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> exportTodayZip()
                2 -> sendTodayToPc()
                3 -> confirmArchiveDays()
                4 -> showPcPairingChooser()
                5 -> confirmSendToCloud()
            }
            // Returning true marks every click as handled, including ids not matched above.
            true
        }
        popup.show()
    }


    /**
     * A failure while reading jobs or day groups counts as an empty list, so the dialog still
     * appears if the other source has entries. The method stops with a toast only when both lists
     * are empty or no base folder is set.
     */
    private fun confirmFinishDay() {
        val base = FolderPrefs.getBaseUri(this) ?: run {
            toast(getString(R.string.finish_day_need_folder))
            return
        }
        val today = FolderHelper.todayYymmdd()
        val todayJobs = try {
            ObjectJobs.listTodayJobs(this)
        } catch (e: Exception) {
            emptyList()
        }
        val stemPlan = try {
            FolderHelper.listDayFolderGroups(this, base, FolderPrefs.getArchiveFolderName(this))
                .filter { it.yymmdd == today }
        } catch (e: Exception) {
            emptyList()
        }
        if (todayJobs.isEmpty() && stemPlan.isEmpty()) {
            toast(getString(R.string.finish_day_none))
            return
        }
        // Jobs that still need photos count as incomplete. For example, 5 jobs with 2 needing
        // photos give ready 3 and incomplete 2, and the warning text is added to the body.
        val incomplete = todayJobs.count { it.needsPhotos }
        val ready = todayJobs.size - incomplete
        val body = if (incomplete > 0) {
            getString(R.string.finish_day_body, todayJobs.size, ready, incomplete) +
                "\n\n" + getString(R.string.finish_day_warn)
        } else {
            // The larger of the job count and today's folder-group count is shown, so a day with
            // folders but no job records still reports a non-zero number.
            getString(R.string.finish_day_body_ok, maxOf(todayJobs.size, stemPlan.size))
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        layout.addView(TextView(this).apply {
            text = body
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nd_text))
            textSize = 15f
            setLineSpacing(0f, 1.2f)
        })
        // The box is checked even when hidden, so the confirm handler needs it to be both visible
        // and checked before it sends anything to the PC.
        val chkSendPc = CheckBox(this).apply {
            text = getString(R.string.finish_day_send_pc)
            isChecked = true
            visibility = if (PcAblageSync.isConfigured(this@MainActivity)) View.VISIBLE else View.GONE
            setPadding(0, 24, 0, 0)
        }
        layout.addView(chkSendPc)
        AlertDialog.Builder(this)
            .setTitle(R.string.finish_day_title)
            .setView(layout)
            .setPositiveButton(R.string.finish_day_confirm) { _, _ ->
                executeFinishDay(sendToPc = chkSendPc.visibility == View.VISIBLE && chkSendPc.isChecked)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


    /**
     * There are two paths. With PC sending turned on and configured, the whole chain runs inside
     * the PC progress dialog. Otherwise today's groups are archived locally.
     */
    private fun executeFinishDay(sendToPc: Boolean) {
        val today = FolderHelper.todayYymmdd()
        if (sendToPc && PcAblageSync.isConfigured(this)) {
            runPcSyncWithProgress(R.string.pc_sync_progress_title_day, disableHomeButton = true, phoneArchived = true) { progress ->
                val pcResult = PcAblageSync.sendDay(this, today, progress)
                // If the day transfer fails, its result is returned unchanged, so neither the
                // phone archive nor the PC archive step runs.
                if (!pcResult.success) return@runPcSyncWithProgress pcResult
                progress(PcAblageSync.Progress(
                    PcAblageSync.Phase.PREPARING, -1.0,
                    getString(R.string.pc_sync_progress_archiving_phone)))
                val archiveLine = archiveDayQuietly(today)
                progress(PcAblageSync.Progress(
                    PcAblageSync.Phase.PREPARING, -1.0,
                    getString(R.string.pc_sync_progress_archiving_pc)))
                val pcArchiveResult = PcAblageSync.sendArchive(this, true, progress)
                // The transfer path is preferred, and the message is used when the path is null or
                // blank.
                val transfer = pcResult.path?.takeIf { it.isNotBlank() } ?: pcResult.message
                if (pcArchiveResult.success) {
                    // The non-blank phone archive line and PC archive message are joined with " ·
                    // ". If both are blank, the PC archive message is used as it stands.
                    val detail = listOfNotNull(
                        archiveLine.takeIf { it.isNotBlank() },
                        pcArchiveResult.message.takeIf { it.isNotBlank() }
                    ).joinToString(" · ")
                    // success is true in both branches because the day transfer already worked. A
                    // failed PC archive only changes the message.
                    pcResult.copy(
                        success = true,
                        message = getString(
                            R.string.pc_sync_ok_auto_archive,
                            detail.ifBlank { pcArchiveResult.message }
                        ),
                        path = transfer
                    )
                } else {
                    pcResult.copy(
                        success = true,
                        message = getString(R.string.pc_sync_ok_auto_archive_pc_fail, pcArchiveResult.message),
                        path = transfer
                    )
                }
            }
            return
        }
        // Without a base folder the method returns without any feedback.
        val base = FolderPrefs.getBaseUri(this) ?: return
        val archiveName = FolderPrefs.getArchiveFolderName(this)
        val plan = FolderHelper.listDayFolderGroups(this, base, archiveName)
            .filter { it.yymmdd == today }
        // With no folder groups for today, the progress dialog still runs archiveDayQuietly.
        // Otherwise today's groups go through performArchive.
        if (plan.isEmpty()) {
            runArchiveWithProgress {
                archiveDayQuietly(today)
            }
        } else {
            performArchive(base, archiveName, plan)
        }
    }


    /** Manuelle Auswahl mehrerer Ablage-Tage. */
    private fun confirmArchiveDays() {
        val base = FolderPrefs.getBaseUri(this) ?: return
        val archiveName = FolderPrefs.getArchiveFolderName(this)
        // An empty list reuses the "none today" status text, even though this dialog covers every
        // day.
        val candidates = FolderHelper.listDayFolderGroups(this, base, archiveName)
        if (candidates.isEmpty()) {
            txtSettingsStatus.setText(R.string.err_archive_none_today)
            return
        }
        val labels = candidates.map { g ->
            getString(R.string.archive_pick_item, g.dateLabelDe(), g.folderNames.size)
        }.toTypedArray()
        // The multi-choice listener writes into this array, and the confirm button reads it to
        // build the selection. Today is checked by default, or the first group if today is absent.
        val checked = BooleanArray(candidates.size) { false }
        val today = FolderHelper.todayYymmdd()
        // Preselect today, otherwise the first day
        val todayIndex = candidates.indexOfFirst { it.yymmdd == today }
        if (todayIndex >= 0) {
            checked[todayIndex] = true
        } else if (candidates.isNotEmpty()) {
            checked[0] = true
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.archive_pick_multi_title)
            .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(R.string.archive_pick_confirm) { _, _ ->
                val selected = candidates.filterIndexed { i, _ -> checked[i] }
                if (selected.isEmpty()) {
                    txtSettingsStatus.setText(R.string.err_archive_none_selected)
                    return@setPositiveButton
                }
                val includesToday = selected.any { it.yymmdd == today }
                // Today's jobs are checked only when today is among the selected days. Incomplete
                // jobs bring up a second confirmation, and the return keeps the archive from
                // starting before the user answers.
                if (includesToday) {
                    val todayJobs = ObjectJobs.listTodayJobs(this)
                    val incomplete = todayJobs.count { it.needsPhotos }
                    if (incomplete > 0) {
                        AlertDialog.Builder(this)
                            .setTitle(R.string.archive_pick_multi_title)
                            .setMessage(
                                getString(R.string.archive_warn_empty, incomplete, todayJobs.size)
                            )
                            .setPositiveButton(R.string.archive_pick_confirm) { _, _ ->
                                performArchive(base, archiveName, selected)
                            }
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                        return@setPositiveButton
                    }
                }
                performArchive(base, archiveName, selected)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


    /**
     * Shows a progress dialog that cannot be cancelled and disables the finish-day button, then
     * runs work on ioExecutor. If work throws, the exception message becomes the result, or the "1
     * failed" text when the message is blank.
     */
    private fun runArchiveWithProgress(work: () -> String) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_pc_sync_progress, null)
        val title = dialogView.findViewById<TextView>(R.id.txtPcSyncProgressTitle)
        val bar = dialogView.findViewById<ProgressBar>(R.id.barPcSyncProgress)
        val detail = dialogView.findViewById<TextView>(R.id.txtPcSyncProgressDetail)
        title.setText(R.string.archive_progress_title)
        detail.setText(R.string.archive_progress_detail)
        bar.isIndeterminate = true
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.archive_progress_dialog_title)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        dialog.show()
        if (::btnHomeFinishDay.isInitialized) btnHomeFinishDay.isEnabled = false
        ioExecutor.execute {
            val result = try {
                work()
            } catch (e: Exception) {
                e.message?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.status_archive_failed_n, 1)
            }
            runOnUiThread {
                // A finishing activity skips all UI updates. The dismiss is wrapped in a try
                // because the dialog's window may already be gone.
                if (isFinishing) return@runOnUiThread
                try {
                    if (dialog.isShowing) dialog.dismiss()
                } catch (_: Exception) {
                }
                if (::btnHomeFinishDay.isInitialized) btnHomeFinishDay.isEnabled = true
                if (::txtSettingsStatus.isInitialized) txtSettingsStatus.text = result
                toast(result)
                refreshHome()
                refreshCalendar()
                // Every run, whether it succeeds or fails, ends by opening the archive root and
                // setting explorerPrepared.
                openArchivRoot()
                explorerPrepared = true
            }
        }
    }


    /**
     * Asks with [confirmTitle] and [confirmMessage], then runs the Ablage job [action]:
     * ReceiverService.ACTION_ARCHIVE_TODAY moves today's day folders into the archive.
     */
    private fun startArchive(action: String, confirmTitle: String, confirmMessage: String) {
        AlertDialog.Builder(this)
            .setTitle(confirmTitle)
            .setMessage(confirmMessage)
            .setPositiveButton(R.string.archive_pick_confirm) { _, _ ->
                if (action == ReceiverService.ACTION_ARCHIVE_TODAY) {
                    runArchiveWithProgress { archiveDayQuietly(FolderHelper.todayYymmdd()) }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


    private fun performArchive(
        base: Uri,
        arch: String,
        selected: List<FolderHelper.DayFolderGroup>
    ) {
        // An empty selection returns at once and opens no progress dialog.
        if (selected.isEmpty()) return
        runArchiveWithProgress {
            // The directory cache is cleared before the loop so lookups do not reuse an older
            // listing. It is cleared again afterwards so later listings include the moved folders.
            FolderHelper.invalidateDirCache()
            var moved = 0
            var already = 0
            var failed = 0
            var remnants = 0
            for (group in selected) {
                for (stemHint in group.folderNames) {
                    val entry = FolderHelper.archiveStemEntrySorted(
                        this, base, stemHint, arch
                    )
                    // Every status counts at least 1, even when movedCount is 0. For example,
                    // MOVED_STEM_REMNANT with movedCount 3 and remnantCount 0 adds 3 to moved and
                    // 1 to remnants. Any other status adds one failure.
                    when (entry.status) {
                        FolderHelper.ArchiveStatus.MOVED,
                        FolderHelper.ArchiveStatus.EMPTY_DAY ->
                            moved += maxOf(1, entry.movedCount)
                        FolderHelper.ArchiveStatus.MOVED_STEM_REMNANT -> {
                            moved += maxOf(1, entry.movedCount)
                            remnants += maxOf(1, entry.remnantCount)
                        }
                        FolderHelper.ArchiveStatus.ALREADY_IN_ARCHIVE ->
                            already += maxOf(1, entry.movedCount)
                        else -> failed++
                    }
                }
            }
            FolderHelper.invalidateDirCache()
            ArchiveIndex.invalidate(this)
            // A failed index rebuild is ignored, so the summary is still returned and shown.
            try {
                ArchiveIndex.rebuild(this)
            } catch (_: Exception) {
            }
            buildString {
                // The headline total is moved plus already. For example, moved 4, already 2 and
                // failed 1 give a total of 6, followed by the "already 2" and "failed 1" parts.
                append(getString(R.string.status_archive_today, moved + already))
                if (already > 0) append(" ").append(getString(R.string.status_archive_already, already))
                if (remnants > 0) append(" ").append(getString(R.string.status_archive_remnant, remnants))
                if (failed > 0) append(" ").append(getString(R.string.status_archive_failed_n, failed))
            }
        }
    }


    private fun runCleanupScan() {
        toast(getString(R.string.cleanup_scanning))
        // The scan runs on ioExecutor, so it waits behind any archive run still in progress. If
        // the scan throws, an empty report with 0 is shown instead.
        ioExecutor.execute {
            val report = try {
                CleanupTools.scan(this)
            } catch (e: Exception) {
                CleanupTools.Report(emptyList(), emptyList(), 0)
            }
            runOnUiThread { showCleanupDialog(report) }
        }
    }


/**
 * Picks the dialog buttons from the two counts. The early return below handles the case where both
 * are zero, so the final else branch only runs when there are duplicates and no remnants.
 */
private fun showCleanupDialog(report: CleanupTools.Report) {
        val remnants = report.remnants.size
        val dupes = report.duplicates.size
        // When there is nothing to clean, the summary is filled with zeros and only an OK button
        // is offered.
        if (remnants == 0 && dupes == 0) {
            AlertDialog.Builder(this)
                .setTitle(R.string.cleanup_title)
                .setMessage(getString(R.string.cleanup_summary, report.indexEntries, 0, 0) + "\n\n" + getString(R.string.cleanup_none))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        val message = buildString {
            append(getString(R.string.cleanup_summary, report.indexEntries, remnants, dupes))
            if (remnants > 0) {
                append("\n\nStamm-Reste:\n")
                // Lists at most 8 entries. For example, 11 remnants give 8 lines followed by "… +3
                // weitere".
                report.remnants.take(8).forEach { r ->
                    append("• ${r.objectName} (${r.dayFolder}) → ${r.archiveLabel}\n")
                }
                if (remnants > 8) append("… +${remnants - 8} weitere\n")
            }
            if (dupes > 0) {
                append("\nDoppelte Leaves:\n")
                report.duplicates.take(8).forEach { d ->
                    append("• ${d.title} ×${d.copies.size}\n")
                }
                if (dupes > 8) append("… +${dupes - 8} weitere\n")
            }
        }
        val b = AlertDialog.Builder(this)
            .setTitle(R.string.cleanup_title)
            .setMessage(message.trim())
            .setNegativeButton(android.R.string.cancel, null)
        // When both kinds exist, the neutral button deletes only the remnants and the positive
        // button does both.
        if (remnants > 0 && dupes > 0) {
            b.setNeutralButton(getString(R.string.cleanup_delete_remnants, remnants)) { _, _ ->
                applyCleanup(deleteRemnants = true, mergeDupes = false, report = report)
            }
            b.setPositiveButton(R.string.cleanup_both) { _, _ ->
                applyCleanup(deleteRemnants = true, mergeDupes = true, report = report)
            }
        } else if (remnants > 0) {
            b.setPositiveButton(getString(R.string.cleanup_delete_remnants, remnants)) { _, _ ->
                applyCleanup(deleteRemnants = true, mergeDupes = false, report = report)
            }
        } else {
            b.setPositiveButton(getString(R.string.cleanup_merge_dupes, dupes)) { _, _ ->
                applyCleanup(deleteRemnants = false, mergeDupes = true, report = report)
            }
        }
        b.show()
    }


    private fun applyCleanup(
        deleteRemnants: Boolean,
        mergeDupes: Boolean,
        report: CleanupTools.Report
    ) {
        toast(getString(R.string.cleanup_scanning))
        // Runs on the background thread. Any exception is swallowed, and the counts keep what
        // finished before it. If deleting throws, removed stays 0 and the merge is skipped.
        ioExecutor.execute {
            var removed = 0
            var merged = 0
            try {
                if (deleteRemnants) removed = CleanupTools.deleteStemRemnants(this@MainActivity, report.remnants)
                if (mergeDupes) merged = CleanupTools.mergeDuplicateLeaves(this@MainActivity, report.duplicates)
            } catch (_: Exception) {
            }
            // Back on the UI thread, the result message is shown as a toast and as the status
            // text, and a quiet rescan then refreshes the lists.
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // For example, removed = 3 and merged = 0 selects the remnants-only message with
                // 3. If both are 0, the "none" text is shown.
                val msg = when {
                    removed > 0 && merged > 0 -> getString(R.string.cleanup_done_mixed, removed, merged)
                    removed > 0 -> getString(R.string.cleanup_done_remnants, removed)
                    merged > 0 -> getString(R.string.cleanup_done_dupes, merged)
                    else -> getString(R.string.cleanup_none)
                }
                toast(msg)
                txtSettingsStatus.text = msg
                rescanAll(showToast = false)
            }
        }
    }


    /** ZIP des heutigen YYMMDD über das System-Teilen-Sheet. */
    private fun exportTodayZip() {
        val yymmdd = FolderHelper.todayYymmdd()
        // Builds the ZIP on the calling thread. A null result means no archive, which is reported
        // as a failure.
        val zip = ObjectExtras.exportDayZip(this, yymmdd)
        if (zip == null) {
            toast(getString(R.string.export_fail))
            return
        }
        try {
            // The authority has to match the FileProvider declared for this package. getUriForFile
            // throws for a file outside its configured paths, and the catch below turns that into
            // the failure toast.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", zip)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Gives the receiving app temporary read access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            toast(getString(R.string.export_ok))
            startActivity(Intent.createChooser(send, getString(R.string.export_share)))
        } catch (_: Exception) {
            toast(getString(R.string.export_fail))
        }
    }


    /**
     * PC-Sync: Blätter von heute an den PC senden.
     * Optional danach heute auf dem Handy archivieren und das Archiv an den PC senden.
     */
    private fun sendTodayToPc() {
        // If the PC is not paired yet, the pairing chooser opens instead of a sync.
        if (!PcAblageSync.isConfigured(this)) {
            showPcPairingChooser()
            return
        }
        val yymmdd = FolderHelper.todayYymmdd()
        val ctx = this
        // The auto-archive setting is read once, before the job starts, so changing it during the
        // sync has no effect on this run.
        val autoArchive = FolderPrefs.isPcSyncAutoArchiveAfterDay(ctx)
        runPcSyncWithProgress(
            de.valrenia.montageablage.R.string.pc_sync_progress_title_day,
            true
        ) { onProgress ->
            val res = PcAblageSync.sendDay(ctx, yymmdd, onProgress)
            // Phone archiving and the archive upload only happen after the day itself was sent
            // successfully.
            if (res.success && autoArchive) {
                // These progress steps carry a fraction of -1.0 and only change the label text.
                onProgress(
                    PcAblageSync.Progress(
                        PcAblageSync.Phase.PREPARING,
                        -1.0,
                        getString(de.valrenia.montageablage.R.string.pc_sync_progress_archiving_phone)
                    )
                )
                val archivePhone = archiveDayQuietly(yymmdd)
                onProgress(
                    PcAblageSync.Progress(
                        PcAblageSync.Phase.PREPARING,
                        -1.0,
                        getString(de.valrenia.montageablage.R.string.pc_sync_progress_archiving_pc)
                    )
                )
                val archivePc = PcAblageSync.sendArchive(ctx, onlyUnsynced = true, onProgress)
                // Uses the remote path if it is not blank, otherwise the day result's message.
                val pathLabel = res.path?.takeIf { it.isNotBlank() } ?: res.message
                if (archivePc.success) {
                    // Joins the non-blank parts with " · ", for example "3 archived · 2 sent". If
                    // both parts are blank, the archive message is used alone.
                    val details = listOfNotNull(
                        archivePhone.takeIf { it.isNotBlank() },
                        archivePc.message.takeIf { it.isNotBlank() }
                    ).joinToString(" · ")
                    res.copy(
                        success = true,
                        message = getString(
                            de.valrenia.montageablage.R.string.pc_sync_ok_auto_archive,
                            details.ifBlank { archivePc.message }
                        ),
                        path = pathLabel
                    )
                } else {
                    // success stays true because the day transfer itself worked. Only the message
                    // reports that sending the archive failed.
                    res.copy(
                        success = true,
                        message = getString(
                            de.valrenia.montageablage.R.string.pc_sync_ok_auto_archive_pc_fail,
                            archivePc.message
                        ),
                        path = pathLabel
                    )
                }
            } else {
                res
            }
        }
    }


    /** Archiviert nur diesen Kalendertag auf dem Handy (ohne UI-Dialog). */
    private fun archiveDayQuietly(yymmdd: String): String {
        val ctx = this
        // Without a base folder there is nothing to archive, and the "none" text is returned.
        val base = FolderPrefs.getBaseUri(ctx)
            ?: return getString(de.valrenia.montageablage.R.string.pc_sync_archive_phone_none)
        val archive = FolderPrefs.getArchiveFolderName(ctx)
        // Clears the directory cache first, so the listing reflects the current folders.
        FolderHelper.invalidateDirCache()
        val days = FolderHelper.listDayFolderGroups(ctx, base, archive)
            .filter { it.yymmdd == yymmdd }
        if (days.isEmpty()) {
            return getString(de.valrenia.montageablage.R.string.pc_sync_archive_phone_none)
        }
        var moved = 0
        var skippedDup = 0
        var failed = 0
        for (g in days) {
            for (name in g.folderNames) {
                val res = FolderHelper.archiveStemEntrySorted(ctx, base, name, archive)
                // Each entry counts at least once, even if its movedCount is 0. Any status not
                // listed here counts as a failure.
                when (res.status) {
                    FolderHelper.ArchiveStatus.MOVED,
                    FolderHelper.ArchiveStatus.EMPTY_DAY,
                    FolderHelper.ArchiveStatus.MOVED_STEM_REMNANT -> moved += maxOf(1, res.movedCount)
                    FolderHelper.ArchiveStatus.ALREADY_IN_ARCHIVE -> skippedDup += maxOf(1, res.movedCount)
                    else -> failed++
                }
            }
        }
        // The moves changed the folders, so the directory cache and the archive index are dropped.
        // The index is then rebuilt, and a rebuild error is ignored.
        FolderHelper.invalidateDirCache()
        ArchiveIndex.invalidate(ctx)
        try {
            ArchiveIndex.rebuild(ctx)
        } catch (_: Exception) {
        }
        // Entries that were already in the archive count as done. For example, moved 2, skipped 1
        // and failed 1 give ok = 3 and the success text. Failures are only reported when nothing
        // succeeded.
        val ok = moved + skippedDup
        return when {
            ok > 0 -> getString(de.valrenia.montageablage.R.string.pc_sync_archive_phone_ok, ok)
            failed > 0 -> getString(de.valrenia.montageablage.R.string.status_archive_failed_n, failed)
            else -> getString(de.valrenia.montageablage.R.string.pc_sync_archive_phone_none)
        }
    }


    /** PC-Sync: Archiv an den PC senden. */
    private fun sendArchiveToPc(onlyUnsynced: Boolean) {
        // Uses the same pairing check as the day send. The job returns the archive result
        // unchanged.
        if (!PcAblageSync.isConfigured(this)) {
            showPcPairingChooser()
            return
        }
        val ctx = this
        runPcSyncWithProgress(
            de.valrenia.montageablage.R.string.pc_sync_progress_title_archive,
            false
        ) { onProgress ->
            PcAblageSync.sendArchive(ctx, onlyUnsynced, onProgress)
        }
    }


    // ── Cloud-Sync ───────────────────────────────────────────────────

    /** Bestätigungs-Dialog mit Anzahl der zu pushenden Blätter und WLAN-Toggle. */
    private fun confirmSendToCloud() {
        ioExecutor.execute {
            // Loading the config and the totals happens off the UI thread. An error falls back to
            // a disabled config or to zero totals.
            val cfg = try { NextcloudDokuSync.refreshCachedConfig(this) }
                      catch (_: Exception) { NextcloudDokuSync.CloudConfig(enabled = false) }
            val totals = if (cfg.enabled) {
                try { NextcloudDokuSync.computeTotals(this) }
                catch (_: Exception) { NextcloudDokuSync.Totals(0, 0) }
            } else NextcloudDokuSync.Totals(0, 0)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // A disabled config only shows a toast, so the totals of 0 that were computed for
                // it are never displayed.
                if (!cfg.enabled) {
                    toast(getString(de.valrenia.montageablage.R.string.cloud_sync_not_enabled))
                    return@runOnUiThread
                }
                val ctx = this
                val wifiOnly = FolderPrefs.isDokuCloudWifiOnly(ctx)
                // The dialog content is built in code: the count of open sheets, with a checkbox
                // below it for Wi-Fi only.
                val box = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(48, 16, 48, 0)
                }
                val body = android.widget.TextView(ctx).apply {
                    text = getString(
                        de.valrenia.montageablage.R.string.cloud_sync_confirm_body,
                        totals.open
                    )
                    setTextColor(
                        androidx.core.content.ContextCompat.getColor(
                            ctx, de.valrenia.montageablage.R.color.nd_text
                        )
                    )
                    textSize = 15f
                    setLineSpacing(0f, 1.2f)
                }
                box.addView(body)
                val wifiBox = android.widget.CheckBox(ctx).apply {
                    text = getString(
                        de.valrenia.montageablage.R.string.cloud_sync_confirm_wifi_only
                    )
                    isChecked = wifiOnly
                    setPadding(0, 24, 0, 0)
                }
                box.addView(wifiBox)
                AlertDialog.Builder(ctx)
                    .setTitle(de.valrenia.montageablage.R.string.cloud_sync_confirm_title)
                    .setView(box)
                    .setPositiveButton(
                        de.valrenia.montageablage.R.string.cloud_sync_confirm_ok
                    ) { _, _ ->
                        FolderPrefs.setDokuCloudWifiOnly(ctx, wifiBox.isChecked)
                        // The checkbox choice is saved before this check, so it is kept even when
                        // the send is blocked for lack of Wi-Fi.
                        if (wifiBox.isChecked && !isOnWifi()) {
                            AlertDialog.Builder(ctx)
                                .setTitle(
                                    de.valrenia.montageablage.R.string.cloud_sync_confirm_title
                                )
                                .setMessage(
                                    de.valrenia.montageablage.R.string.cloud_sync_wifi_required
                                )
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                            return@setPositiveButton
                        }
                        runCloudSyncWithProgress(cfg)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }


    /**
     * Starts the cloud sync on ioExecutor behind a progress dialog, lets the user request
     * cancellation, and reports NextcloudDokuSync's Result in a new dialog.
     */
    private fun runCloudSyncWithProgress(config: NextcloudDokuSync.CloudConfig) {
        val view = layoutInflater.inflate(R.layout.dialog_cloud_sync_progress, null)
        val txtTitle = view.findViewById<TextView>(R.id.txtCloudSyncProgressTitle)
        val bar = view.findViewById<ProgressBar>(R.id.barCloudSyncProgress)
        val txtDetail = view.findViewById<TextView>(R.id.txtCloudSyncProgressDetail)
        txtTitle.setText(R.string.cloud_sync_progress_preparing)
        txtDetail.text = ""
        bar.isIndeterminate = true
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.cloud_sync_progress_title)
            .setView(view)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.show()

        // Atomic because the UI thread sets it and the worker reads it through isCancelled.
        val cancelled = AtomicBoolean(false)
        // Eigener Listener, damit der Dialog beim Abbrechen offen bleibt, bis der Sync endet.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { v ->
            if (cancelled.getAndSet(true)) return@setOnClickListener
            txtDetail.setText(R.string.cloud_sync_cancelling)
            // The getAndSet guard and the disabled button make repeated taps no-ops; the sync
            // stops only once it polls isCancelled.
            v.isEnabled = false
        }

        // Time of the last forwarded update; starting at 0 lets the first update through.
        var lastProgressUiAt = 0L
        // Drops only UPLOADING updates with a known fraction below 0.999 that arrive within 120 ms
        // of the last forwarded one. Phase changes, negative (unknown) fractions and the
        // near-complete update always pass, so the bar ends on its final value. Example: updates
        // at 0, 50 and 130 ms show the first and third.
        val onProgress: (NextcloudDokuSync.Progress) -> Unit = { p ->
            val now = System.currentTimeMillis()
            val isThrottled = p.phase == NextcloudDokuSync.Phase.UPLOADING &&
                now - lastProgressUiAt < PROGRESS_UI_MIN_INTERVAL_MS &&
                p.fraction >= 0 &&
                p.fraction < 0.999
            if (!isThrottled) {
                lastProgressUiAt = now
                runOnUiThread {
                    // A late-posted update can run after the result handler dismissed the dialog;
                    // it is ignored then.
                    if (isFinishing || !dialog.isShowing) return@runOnUiThread
                    when (p.phase) {
                        NextcloudDokuSync.Phase.PREPARING -> {
                            bar.isIndeterminate = true
                            txtTitle.setText(R.string.cloud_sync_progress_preparing)
                            // After cancel is pressed, the detail line keeps the cancelling text
                            // instead of being overwritten.
                            if (!cancelled.get()) txtDetail.text = p.detail
                        }
                        NextcloudDokuSync.Phase.UPLOADING -> {
                            bar.isIndeterminate = false
                            // Scales to per mille for finer bar steps, e.g. 0.4567 gives 456 on
                            // the bar and 45 in the title through integer division; a negative
                            // fraction shows 0.
                            val pct = if (p.fraction < 0) 0 else (p.fraction * 1000).toInt().coerceIn(0, 1000)
                            bar.max = 1000
                            bar.progress = pct
                            txtTitle.text = getString(R.string.cloud_sync_progress_uploading, pct / 10)
                            if (!cancelled.get()) txtDetail.text = p.detail
                        }
                        NextcloudDokuSync.Phase.DONE -> {
                            bar.isIndeterminate = false
                            bar.max = 1000
                            bar.progress = 1000
                            // Unlike the other phases, the final detail is shown even after
                            // cancellation.
                            txtDetail.text = p.detail
                        }
                    }
                }
            }
        }

        ioExecutor.execute {
            // Any exception becomes a failed Result with its message or "Fehler", so the dialog is
            // always closed.
            val result = try {
                NextcloudDokuSync.syncAll(
                    this,
                    config,
                    onWifi = { isOnWifi() },
                    onProgress = onProgress,
                    isCancelled = { cancelled.get() }
                )
            } catch (e: Exception) {
                NextcloudDokuSync.Result(false, e.message ?: "Fehler")
            }
            runOnUiThread {
                // After dismissing the progress dialog it shows the result and refreshes home,
                // calendar and, when visible, the explorer, whether or not the sync succeeded.
                if (isFinishing) return@runOnUiThread
                if (dialog.isShowing) dialog.dismiss()
                AlertDialog.Builder(this)
                    .setTitle(R.string.cloud_sync_progress_title)
                    .setMessage(result.message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                refreshHome()
                refreshCalendar()
                if (explorerAdapter != null && explorerStack.isNotEmpty()) {
                    loadExplorerCurrent()
                }
            }
        }
    }


    /**
     * Runs work on ioExecutor behind a progress dialog with no cancel button, giving it the
     * throttled progress callback. titleRes sets the title and also decides the result handling:
     * R.string.pc_sync_progress_title_day marks a day-closing run.
     */
    private fun runPcSyncWithProgress(
        titleRes: Int,
        disableHomeButton: Boolean,
        phoneArchived: Boolean = false,
        work: ((PcAblageSync.Progress) -> Unit) -> PcAblageSync.Result
    ) {
        val view = layoutInflater.inflate(R.layout.dialog_pc_sync_progress, null)
        val txtTitle = view.findViewById<TextView>(R.id.txtPcSyncProgressTitle)
        val bar = view.findViewById<ProgressBar>(R.id.barPcSyncProgress)
        val txtDetail = view.findViewById<TextView>(R.id.txtPcSyncProgressDetail)
        txtTitle.setText(R.string.pc_sync_progress_preparing)
        txtDetail.text = ""
        bar.isIndeterminate = true
        val dialog = AlertDialog.Builder(this)
            .setTitle(titleRes)
            .setView(view)
            .setCancelable(false)
            .create()
        dialog.show()
        // Keeps the finish-day button disabled until the result arrives; it is re-enabled in the
        // result handler.
        if (disableHomeButton && ::btnHomeFinishDay.isInitialized) btnHomeFinishDay.isEnabled = false

        var lastProgressUiAt = 0L
        // Same throttling as the cloud sync; WAITING_RESPONSE, like PREPARING, shows an
        // indeterminate bar.
        val onProgress: (PcAblageSync.Progress) -> Unit = { p ->
            val now = System.currentTimeMillis()
            val isThrottled = p.phase == PcAblageSync.Phase.UPLOADING &&
                now - lastProgressUiAt < PROGRESS_UI_MIN_INTERVAL_MS &&
                p.fraction >= 0 &&
                p.fraction < 0.999
            if (!isThrottled) {
                lastProgressUiAt = now
                runOnUiThread {
                    if (isFinishing || !dialog.isShowing) return@runOnUiThread
                    when (p.phase) {
                        PcAblageSync.Phase.PREPARING -> {
                            bar.isIndeterminate = true
                            txtTitle.setText(R.string.pc_sync_progress_preparing)
                            txtDetail.text = p.detail
                        }
                        PcAblageSync.Phase.WAITING_RESPONSE -> {
                            bar.isIndeterminate = true
                            txtTitle.setText(R.string.pc_sync_progress_waiting)
                            txtDetail.text = p.detail
                        }
                        PcAblageSync.Phase.UPLOADING -> {
                            bar.isIndeterminate = false
                            val pct = if (p.fraction < 0) 0 else (p.fraction * 1000).toInt().coerceIn(0, 1000)
                            bar.max = 1000
                            bar.progress = pct
                            txtTitle.text = getString(R.string.pc_sync_progress_uploading, pct / 10)
                            txtDetail.text = p.detail
                        }
                    }
                }
            }
        }

        ioExecutor.execute {
            val result = try {
                work(onProgress)
            } catch (e: Exception) {
                // Exceptions become a failed Result, so the dialog closes and the button is
                // re-enabled.
                PcAblageSync.Result(false, e.message ?: "Fehler")
            }
            runOnUiThread(PcSyncProgressRunnable(this, dialog, disableHomeButton, result, titleRes, phoneArchived))
        }
    }


    /**
     * Offers three fixed actions, then up to five saved PCs: index 0 scans a QR code, 1 and 2 both
     * open settings page 1, and 3 onward map to saved PCs.
     */
    private fun showPcPairingChooser() {
        val ctx = this
        val saved = FolderPrefs.getSavedPcs(ctx)
        val labels = mutableListOf<CharSequence>().apply {
            add(getString(R.string.btn_pc_sync_scan_qr))
            add(getString(R.string.label_pc_sync_nearby))
            add(getString(R.string.nav_ablage_settings))
            saved.take(5).forEach { add("${getString(R.string.pc_sync_use)}: ${it.label}") }
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.pc_sync_pair_title)
            .setItems(labels.toTypedArray()) { _, which ->
                when {
                    which == 0 -> scanPcSyncQr()
                    which == 1 || which == 2 -> openAppSettings(1)
                    which >= 3 -> {
                        // Shifts past the three fixed items; getOrNull ignores an index with no
                        // matching PC.
                        val pc = saved.getOrNull(which - 3) ?: return@setItems
                        FolderPrefs.applySavedPc(ctx, pc)
                        refreshPcSyncFieldsFromPrefs()
                        // Uses the host when the alias is blank.
                        toast(getString(R.string.pc_sync_discover_picked, pc.alias.ifBlank { pc.host }))
                        testPcSyncConnection()
                    }
                }
            }
            .show()
    }


    /**
     * Safe calls skip fields that are not in the current layout, so this can run from any screen.
     */
    private fun refreshPcSyncFieldsFromPrefs() {
        findViewById<EditText>(R.id.edtPcSyncHost)?.setText(FolderPrefs.getPcSyncHost(this))
        findViewById<EditText>(R.id.edtPcSyncPort)?.setText(FolderPrefs.getPcSyncPort(this).toString())
        findViewById<EditText>(R.id.edtPcSyncPin)?.setText(FolderPrefs.getPcSyncPin(this))
        refreshPcSyncSelectedLabel()
        refreshPcSyncSavedList()
    }


    private fun refreshPcSyncSavedList() {
        // Returns when the container is absent; removeAllViews keeps a rebuild from duplicating
        // rows.
        val container = findViewById<LinearLayout>(R.id.boxPcSyncSaved) ?: return
        container.removeAllViews()
        val ctx = this
        val saved = FolderPrefs.getSavedPcs(ctx)
        // An empty list shows a single muted hint row instead.
        if (saved.isEmpty()) {
            container.addView(TextView(ctx).apply {
                text = getString(R.string.pc_sync_saved_empty)
                setTextColor(getColor(R.color.nd_muted))
                textSize = 13f
                setPadding(0, 8, 0, 8)
            })
            return
        }
        // The active host and port are read once and compared with each saved PC below.
        val activeHost = FolderPrefs.getPcSyncHost(ctx)
        val activePort = FolderPrefs.getPcSyncPort(ctx)
        for (pc in saved) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 4, 0, 4)
            }
            // The matching entry gets a check mark and the accent colour.
            val active = pc.matches(activeHost, activePort)
            val name = TextView(ctx).apply {
                // Zero width with weight 1 makes the name fill the space left by the two buttons.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = pc.label + if (active) " ✓" else ""
                setTextColor(ContextCompat.getColor(ctx, if (active) R.color.nd_accent else R.color.nd_text))
                textSize = 14f
                setOnClickListener { selectSavedPc(pc) }
            }
            val use = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = getString(R.string.pc_sync_use)
                minHeight = 0
                minimumHeight = 0
                setPadding(24, 8, 24, 8)
                setOnClickListener { selectSavedPc(pc) }
            }
            val remove = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonStyle).apply {
                text = "×"
                minHeight = 0
                minimumHeight = 0
                setPadding(20, 8, 20, 8)
                setOnClickListener {
                    // Rebuilds the list right after removal so the row disappears.
                    FolderPrefs.removeSavedPc(ctx, pc.id)
                    refreshPcSyncSavedList()
                }
            }
            row.addView(name)
            row.addView(use)
            row.addView(remove)
            container.addView(row)
        }
    }


    /**
     * Same steps as picking a saved PC in the pairing chooser: apply, reload fields, confirm, then
     * test the connection.
     */
    private fun selectSavedPc(pc: FolderPrefs.SavedPc) {
        FolderPrefs.applySavedPc(this, pc)
        refreshPcSyncFieldsFromPrefs()
        toast(getString(R.string.pc_sync_discover_picked, pc.alias.ifBlank { pc.host }))
        testPcSyncConnection()
    }


    // --- PC-Sync ---

    private fun saveCurrentPcToList() {
        savePcSyncSettingsFromUi()
        // Falls back to the trimmed host field text when no alias is stored.
        val fallbackAlias = FolderPrefs.getPcSyncAlias(this).ifBlank {
            findViewById<EditText>(R.id.edtPcSyncHost)?.text?.toString()?.trim() ?: ""
        }
        val host = FolderPrefs.getPcSyncHost(this)
        // A blank host stops here with a hint, and nothing is added to the saved list.
        if (host.isBlank()) {
            toast(getString(R.string.pc_sync_need_config))
            return
        }
        val alias = FolderPrefs.getPcSyncAlias(this).ifBlank { fallbackAlias }
        FolderPrefs.upsertSavedPc(
            this,
            alias,
            host,
            FolderPrefs.getPcSyncPort(this),
            FolderPrefs.getPcSyncPin(this),
        )
        refreshPcSyncSavedList()
        // The confirmation names the alias, or the host when the alias is blank.
        toast(getString(R.string.pc_sync_saved_ok, alias.ifBlank { host }))
    }


    private fun startPcSyncNearbyPolling() {
        // Cancelling first keeps repeated starts from queueing several pending runs.
        stopPcSyncNearbyPolling()
        refreshPcSyncNearby(silent = false)
        mainHandler.postDelayed(nearbyScanRunnable, 4500L)
    }


    private fun stopPcSyncNearbyPolling() {
        mainHandler.removeCallbacks(nearbyScanRunnable)
    }


    private fun refreshPcSyncNearby(silent: Boolean) {
        val status = findViewById<TextView>(R.id.txtPcSyncNearbyStatus) ?: return
        // Example: scan A takes generation 3 and scan B then takes 4; when A finishes, 3 no longer
        // equals 4, so only B's peers are rendered.
        val generation = ++nearbyScanGeneration
        if (!silent) {
            status.setText(R.string.pc_sync_nearby_idle)
        }
        // The blocking discovery runs off the main thread, and any exception becomes an empty
        // list, so the UI shows the "none" state rather than failing.
        ioExecutor.execute {
            val peers = try {
                PcSyncDiscovery.scan(2200L)
            } catch (e: Exception) {
                emptyList()
            }
            runOnUiThread {
                // Skips rendering when the activity is closing or a newer scan has started since
                // this one.
                if (!isFinishing && generation == nearbyScanGeneration) {
                    renderPcSyncNearby(peers)
                }
            }
        }
    }


    private fun renderPcSyncNearby(peers: List<PcSyncDiscovery.Peer>) {
        val box = findViewById<LinearLayout>(R.id.boxPcSyncNearby) ?: return
        val status = findViewById<TextView>(R.id.txtPcSyncNearbyStatus)
        // Old peer buttons are cleared first so that repeated scans do not pile up duplicates.
        box.removeAllViews()
        if (peers.isEmpty()) {
            status?.setText(R.string.pc_sync_nearby_none)
            return
        }
        status?.text = getString(R.string.pc_sync_nearby_count, peers.size)
        for (peer in peers) {
            val button = MaterialButton(
                this,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle,
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = 6 }
                text = peer.label
                isAllCaps = false
                // Each button's lambda captures its own peer.
                setOnClickListener { pairWithNearbyPeer(peer) }
            }
            box.addView(button)
        }
    }


    private fun pairWithNearbyPeer(peer: PcSyncDiscovery.Peer) {
        FolderPrefs.setPcSyncHost(this, peer.host)
        FolderPrefs.setPcSyncPort(this, peer.port)
        FolderPrefs.setPcSyncAlias(this, peer.name)
        findViewById<EditText>(R.id.edtPcSyncHost)?.setText(peer.host)
        findViewById<EditText>(R.id.edtPcSyncPort)?.setText(peer.port.toString())
        // Reuse the PIN of a previously saved entry for the same PC
        val saved = FolderPrefs.getSavedPcs(this).firstOrNull { it.matches(peer.host, peer.port) }
        // The current PIN is kept unless a saved entry for this host and port has a non-blank one.
        if (saved != null && saved.pin.isNotBlank()) {
            FolderPrefs.setPcSyncPin(this, saved.pin)
            findViewById<EditText>(R.id.edtPcSyncPin)?.setText(saved.pin)
        }
        refreshPcSyncSelectedLabel()
        FolderPrefs.rememberCurrentPc(this)
        refreshPcSyncSavedList()
        toast(getString(R.string.pc_sync_pair_testing))
        // The fields were filled above on purpose, because the test first copies the fields back
        // into prefs and would otherwise overwrite the peer's host and port.
        testPcSyncConnection()
    }


    private fun testPcSyncConnection() {
        // Stores the fields first, so the settings match what is on screen when the ping runs.
        savePcSyncSettingsFromUi()
        toast(getString(R.string.pc_sync_testing))
        ioExecutor.execute {
            val result = PcAblageSync.ping(this)
            runOnUiThread {
                if (!isFinishing) {
                    toast(result.message)
                    txtSettingsStatus.text = result.message
                    // Only a successful ping records the PC and refreshes the saved list.
                    if (result.success) {
                        FolderPrefs.rememberCurrentPc(this)
                        refreshPcSyncSavedList()
                    }
                }
            }
        }
    }


    private fun savePcSyncSettingsFromUi() {
        val host = findViewById<EditText>(R.id.edtPcSyncHost).text?.toString() ?: ""
        val pin = findViewById<EditText>(R.id.edtPcSyncPin).text?.toString() ?: ""
        // Example: " 8080 " gives 8080, while a blank or non-numeric port gives 18765. Host and
        // PIN are stored untrimmed.
        val port = (findViewById<EditText>(R.id.edtPcSyncPort).text?.toString()?.trim() ?: "")
            .toIntOrNull() ?: 18765
        FolderPrefs.setPcSyncHost(this, host)
        FolderPrefs.setPcSyncPin(this, pin)
        FolderPrefs.setPcSyncPort(this, port)
    }


    private fun refreshPcSyncSelectedLabel() {
        val alias = FolderPrefs.getPcSyncAlias(this)
        val host = FolderPrefs.getPcSyncHost(this)
        val port = FolderPrefs.getPcSyncPort(this)
        // With an alias and a host, both are shown. With only a host, the host fills both slots.
        // With no host, the "none" text is shown and no port appears.
        findViewById<TextView>(R.id.txtPcSyncSelected).text = when {
            alias.isNotBlank() && host.isNotBlank() ->
                getString(R.string.pc_sync_selected_fmt, alias, host, port)
            host.isNotBlank() ->
                getString(R.string.pc_sync_selected_fmt, host, host, port)
            else -> getString(R.string.pc_sync_selected_none)
        }
    }


    private fun discoverPcSyncPeers() {
        toast(getString(R.string.pc_sync_discovering))
        // A single visible scan that does not start the repeating poll.
        refreshPcSyncNearby(silent = false)
    }


    private fun scanPcSyncQr() {
        // Set before launching, so the flag is already in place when the scan result callback
        // runs.
        expectingPcSyncQr = true
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats("QR_CODE")
            setPrompt(getString(R.string.pc_sync_qr_prompt))
            setBeepEnabled(false)
            setOrientationLocked(true)
        }
        qrScanLauncher.launch(options)
    }


    private fun applyPcSyncPayload(payload: PcSyncQr.Payload) {
        FolderPrefs.setPcSyncHost(this, payload.host)
        FolderPrefs.setPcSyncPort(this, payload.port)
        FolderPrefs.setPcSyncPin(this, payload.pin)
        // A blank alias in the payload keeps whatever alias was stored before.
        if (payload.alias.isNotBlank()) {
            FolderPrefs.setPcSyncAlias(this, payload.alias)
        }
        // The PC is remembered right away, before any ping confirms it.
        FolderPrefs.rememberCurrentPc(this)
        findViewById<EditText>(R.id.edtPcSyncHost)?.setText(payload.host)
        findViewById<EditText>(R.id.edtPcSyncPort)?.setText(payload.port.toString())
        findViewById<EditText>(R.id.edtPcSyncPin)?.setText(payload.pin)
        refreshPcSyncSelectedLabel()
        refreshPcSyncSavedList()
        val label = payload.alias.ifBlank { payload.host }
        toast(getString(R.string.pc_sync_qr_ok, label))
        if (::txtSettingsStatus.isInitialized) {
            txtSettingsStatus.text = getString(R.string.pc_sync_qr_ok, label)
        }
        // Any failure to open settings is ignored, so the connection test below still runs.
        try {
            openAppSettings(1)
        } catch (e: Exception) {
        }
        // The test copies the fields back to prefs, and at this point they hold the payload
        // values.
        testPcSyncConnection()
    }


    // --- Explorer ---

    private fun setupExplorer() {
        // The adapter wraps explorerEntries itself, not a copy.
        explorerAdapter = ExplorerAdapter(explorerEntries)
        listExplorer.adapter = explorerAdapter
        findViewById<MaterialButton>(R.id.chipStamm).setOnClickListener { openStammRoot() }
        findViewById<MaterialButton>(R.id.chipArchiv).setOnClickListener { openArchivRoot() }
        findViewById<MaterialButton>(R.id.chipSearch).setOnClickListener { showSearchNav() }
        findViewById<MaterialButton>(R.id.chipRecents).setOnClickListener { showRecents() }
        findViewById<MaterialButton>(R.id.chipRescan).setOnClickListener { rescanAll() }
        // Checks run in this order: the recents view returns to the Stamm root, a stack deeper
        // than one pops a level, and anything else reopens the Stamm root.
        findViewById<MaterialButton>(R.id.btnExplorerUp).setOnClickListener {
            if (showingRecents) {
                openStammRoot()
                return@setOnClickListener
            }
            if (explorerStack.size > 1) {
                explorerStack.removeLast()
                loadExplorerCurrent()
                return@setOnClickListener
            }
            openStammRoot()
        }
        btnExplorerPhoto.setOnClickListener {
            // Does nothing when no folder is open.
            val folder = explorerStack.lastOrNull() ?: return@setOnClickListener
            // A DocumentFile can have a null name, so a generic folder label stands in.
            val name = folder.name ?: getString(R.string.browse_folder)
            setActivePhotoTarget(name, folder.uri)
            launchCameraInto(folder.uri, name)
        }
        btnExplorerAddFiles.setOnClickListener {
            val folder = explorerStack.lastOrNull() ?: return@setOnClickListener
            startAddFilesToFolder(folder.uri)
        }
        listExplorer.onItemClickListener = explorerItemClick
        // Tied to this activity's lifecycle and enabled from the start, so it handles back before
        // the default behaviour.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Inside the explorer, back first walks up the folder stack
                if (panelExplorer.visibility == View.VISIBLE && !showingRecents && explorerStack.size > 1) {
                    explorerStack.removeLast()
                    loadExplorerCurrent()
                    return
                }
                // In navArea 1, back is passed to navigateJnwtBack.
                if (navArea == 1) {
                    navigateJnwtBack()
                    return
                }
                if (navArea == 0 && currentSection == 5) {
                    // On the home screen, let the system handle back
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                    return
                }
                // Any other state returns to the hub home screen.
                showHubHome()
            }
        })
    }


    /** Tipp auf einen Explorer-Eintrag: Verlauf oeffnen, Datei anzeigen oder in den Ordner wechseln. */
    private val explorerItemClick = AdapterView.OnItemClickListener { _, _, position, _ ->
        val row = explorerEntries.getOrNull(position) ?: return@OnItemClickListener
        val rowUri = row.uri
        // Shortcut rows rebuild the stack from scratch through openFolderUri instead of pushing
        // onto the empty recents stack.
        if (row.isRecentShortcut && rowUri != null) {
            openFolderUri(rowUri, row.title)
            return@OnItemClickListener
        }
        if (rowUri == null) return@OnItemClickListener
        if (!row.isDirectory) {
            if (isImage(row)) {
                openExplorerGallery(row)
            } else {
                openExternal(rowUri, row.mime)
            }
            return@OnItemClickListener
        }
        // Erst unter den Kindern des aktuellen Ordners suchen, sonst direkt aufloesen.
        val dir = explorerStack.lastOrNull()?.listFiles()?.firstOrNull { it.uri == rowUri }
            ?: FolderHelper.resolveWritableDir(this, rowUri)
        // An unresolvable or non-directory target leaves the stack and the screen unchanged; a
        // valid folder is pushed, remembered as recent and made the photo target.
        if (dir != null && dir.isDirectory) {
            showingRecents = false
            explorerStack.addLast(dir)
            FolderPrefs.addRecent(this, row.title, dir.uri)
            setActivePhotoTarget(row.title, dir.uri)
            loadExplorerCurrent()
        }
    }


    /**
     * With switchToExplorer false (used by rescanAll), only the contents are reloaded and the
     * navigation is left as it is; with no base uri or an unreadable tree, nothing happens.
     */
    private fun openStammRoot(switchToExplorer: Boolean = true) {
        val uri = FolderPrefs.getBaseUri(this) ?: return
        val root = DocumentFile.fromTreeUri(this, uri) ?: return
        showingRecents = false
        explorerStack.clear()
        explorerStack.addLast(root)
        loadExplorerCurrent()
        if (switchToExplorer) {
            showExplorerNav(keepStack = true)
        }
    }


    /**
     * The stack becomes [base root, archive folder], so the base root sits directly under the
     * archive in the path.
     */
    private fun openArchivRoot() {
        val base = FolderPrefs.getBaseUri(this) ?: return
        val baseDoc = DocumentFile.fromTreeUri(this, base) ?: return
        val archiveName = FolderPrefs.getArchiveFolderName(this)
        val archiveDir = FolderHelper.ensureChildDirectory(baseDoc, archiveName) ?: return
        showingRecents = false
        explorerStack.clear()
        explorerStack.addLast(baseDoc)
        explorerStack.addLast(archiveDir.first)
        loadExplorerCurrent()
        showExplorerNav(keepStack = true)
    }


    /**
     * Rebuilds the full path from the base tree down to the target. For example, with base B and
     * target B/Kunde/Bau found under it, the stack becomes [B, Kunde, Bau]. If no path is found,
     * it becomes [root, target], or just [target] when the target is the root itself or no base is
     * set.
     */
    private fun openFolderUri(uri: Uri, title: String) {
        val doc = FolderHelper.resolveWritableDir(this, uri)
        if (doc == null || !doc.isDirectory) {
            toast(getString(R.string.err_browse))
            return
        }
        showingRecents = false
        explorerStack.clear()
        val baseUri = FolderPrefs.getBaseUri(this)
        val ancestors = baseUri?.let { FolderHelper.folderStackUnderTree(this, it, doc.uri) }
        if (ancestors != null && ancestors.isNotEmpty()) {
            for (folder in ancestors) {
                explorerStack.addLast(folder)
            }
        } else {
            if (baseUri != null) {
                DocumentFile.fromTreeUri(this, baseUri)?.let { root ->
                    if (!sameDocument(root.uri, doc.uri)) explorerStack.addLast(root)
                }
            }
            explorerStack.addLast(doc)
        }
        FolderPrefs.addRecent(this, title, doc.uri)
        setActivePhotoTarget(title, doc.uri)
        loadExplorerCurrent()
        showExplorerNav(keepStack = true)
    }


    // --------------------------------------------------------------------
    //  Rescan (Indizes, Kalender, Such-Liste, Explorer)
    // --------------------------------------------------------------------

    private fun rescanAll(showToast: Boolean = true) {
        // Caches are cleared on the calling thread before the rebuild is queued, so the background
        // rebuild reads fresh data.
        FolderHelper.invalidateDirCache()
        ArchiveIndex.invalidate(this)
        ioExecutor.execute {
            ArchiveIndex.rebuild(this)
            PhoneIndex.rebuildLocal(this)
            PhoneIndex.rebuild(this)
            runOnUiThread {
                // Views are not touched if the activity is closing by the time the rebuild
                // finishes.
                if (isFinishing) return@runOnUiThread
                refreshHome()
                refreshCalendar()
                refreshSearchFilters()
                refreshSettingsBase()
                refreshCallerIdStatus()
                if (showingRecents) {
                    showRecents()
                } else if (explorerStack.isNotEmpty()) {
                    val top = explorerStack.lastOrNull()
                    // A folder that was removed or whose access was revoked may throw here, and
                    // that counts as gone.
                    val shouldRebuildStack = top != null &&
                        try {
                            top.exists() && top.isDirectory
                        } catch (_: Exception) {
                            false
                        }
                    if (shouldRebuildStack) {
                        val base = FolderPrefs.getBaseUri(this)
                        val stack = base?.let { baseUri ->
                            FolderHelper.folderStackUnderTree(this, baseUri, top!!.uri)
                        }
                        // If no path can be rebuilt, the old stack is kept and only its top is
                        // reloaded.
                        if (!stack.isNullOrEmpty()) {
                            explorerStack.clear()
                            for (df in stack) {
                                explorerStack.addLast(df)
                            }
                        }
                        loadExplorerCurrent()
                    } else {
                        // The displayed folder no longer exists, so the view falls back to the
                        // base root without switching navigation.
                        openStammRoot(switchToExplorer = false)
                    }
                }
                if (showToast) {
                    toast(getString(R.string.status_rescanned))
                }
            }
        }
    }


    /**
     * The stack is cleared, so no current folder exists while recents are shown. Stored entries
     * with a blank name or uri are skipped, and the grid drops to one column. The photo and add
     * buttons are hidden because there is no target folder.
     */
    private fun showRecents() {
        showingRecents = true
        explorerStack.clear()
        txtExplorerPath.text = getString(R.string.chip_recents)
        explorerEntries.clear()
        val tap = getString(R.string.recent_tap_open)
        for (recent in FolderPrefs.getRecents(this)) {
            val name = recent.optString("name")
            val uri = recent.optString("uri")
            if (name.isNotBlank() && uri.isNotBlank()) {
                explorerEntries.add(
                    ExplorerRow(name, tap, Uri.parse(uri), true, null, true))
            }
        }
        explorerAdapter.notifyDataSetChanged()
        val isEmpty = explorerEntries.isEmpty()
        txtExplorerEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        listExplorer.visibility = if (isEmpty) View.GONE else View.VISIBLE
        listExplorer.numColumns = 1
        if (isEmpty) txtExplorerEmpty.setText(R.string.recents_empty)
        btnExplorerPhoto.visibility = View.GONE
        if (::btnExplorerAddFiles.isInitialized) btnExplorerAddFiles.visibility = View.GONE
        showExplorerNav(keepStack = true)
    }


    private fun loadExplorerCurrent() {
        showingRecents = false
        val folder = explorerStack.lastOrNull() ?: return
        // Blank or null folder names are dropped, so a path like ["Base", "", "Projekt A"] becomes
        // "Base / Projekt A".
        val segments = explorerStack.mapNotNull { it.name }.filter { it.isNotBlank() }
        // If no segment remains, the display name of the base tree is used, and failing that the
        // generic base label.
        txtExplorerPath.text = segments.takeIf { it.isNotEmpty() }?.joinToString(" / ")
            ?: FolderPrefs.getBaseUri(this)?.let { FolderHelper.displayNameForTree(this, it) }
            ?: getString(R.string.label_base)

        // A folder that cannot be listed is shown the same way as an empty folder rather than
        // failing.
        val children = try {
            folder.listFiles().toList()
        } catch (e: Exception) {
            emptyList()
        }
        val entries = children
            .mapNotNull { doc ->
                val name = doc.name
                // These metadata and note files live in object folders but are kept out of the
                // listing.
                if (name == null || name == "netdate-meta.json" || name == "notiz.txt" || name == "checkliste.json") {
                    return@mapNotNull null
                }
                var detail = if (doc.isDirectory) getString(R.string.browse_folder)
                    else formatSize(doc.length())
                // Folder badges are counted from the folder's sync status, for example 3 of 5
                // synced gives the partial label with 3 and 5, and 5 of 5 gives "in cloud". A
                // total of 0 adds no badge.
                if (doc.isDirectory && NextcloudDokuSync.isUiEnabled(this)) {
                    try {
                        val folderMeta = FolderHelper.readObjectMeta(this, doc)
                        val st = NextcloudDokuSync.statusForFolder(this, doc, folderMeta)
                        if (st.total > 0) {
                            val label = when {
                                st.synced >= st.total -> getString(R.string.cloud_status_in_cloud)
                                st.synced > 0 -> getString(R.string.cloud_status_partial, st.synced, st.total)
                                else -> getString(R.string.cloud_status_open)
                            }
                            detail += " · $label"
                        }
                    } catch (_: Exception) {}
                } else if (!doc.isDirectory && NextcloudDokuSync.isUiEnabled(this)) {
                    // Einzelbild-Badge aus dem Cloud-Index: zeigt den Sync-Status der Datei
                    if (NextcloudDokuSync.isJpegFile(doc)) {
                        try {
                            // The parent is the folder being listed, so its metadata supplies the
                            // project, Anschluss and object parts of the file key.
                            val parent = explorerStack.lastOrNull()
                            if (parent != null) {
                                val folderMeta = FolderHelper.readObjectMeta(this, parent)
                                    ?: FolderHelper.ObjectMeta(parent.name ?: "Objekt")
                                // A blank workName falls back to the folder name, and then to
                                // "Objekt", so a key can always be built.
                                val obj = folderMeta.workName.ifBlank { parent.name ?: "Objekt" }
                                val key = CloudSyncIndex.fileKey(folderMeta.project, folderMeta.anschluss, obj, name)
                                // The file length is passed along so the sync check can compare it
                                // against the indexed entry.
                                if (CloudSyncIndex.isSynced(this, key, doc.length())) {
                                    detail += " · ✓ Cloud"
                                }
                            }
                        } catch (_: Exception) {}
                    }
                }
                ExplorerRow(name, detail, doc.uri, doc.isDirectory, doc.type)
            }
            .sortedWith(
                compareByDescending<ExplorerRow> { it.isDirectory }
                    .thenByDescending { isImage(it) }
                    .thenBy { it.title.lowercase() }
            )

        // The backing list is refilled in place before the adapter is notified of the change.
        explorerEntries.clear()
        explorerEntries.addAll(entries)
        explorerAdapter.notifyDataSetChanged()
        val empty = entries.isEmpty()
        txtExplorerEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        listExplorer.visibility = if (empty) View.GONE else View.VISIBLE
        if (empty) txtExplorerEmpty.setText(R.string.browse_empty)

        // Enthält der Ordner Dateien, aber keine Bilder, nutzt die Liste eine Spalte in voller
        // Breite; sonst bleibt es beim 2-Spalten-Grid. Reine Ordnerlisten behalten den Grid-Look.
        val imageCount = entries.count { isImage(it) }
        // A folder holding one subfolder and three PDFs gets one full-width column, because it has
        // files but no images. A folder with only subfolders, or with at least one image, keeps
        // two columns.
        listExplorer.numColumns = if (entries.isNotEmpty() && entries.any { !it.isDirectory } && imageCount <= 0) 1 else 2

        btnExplorerPhoto.visibility = if (explorerStack.isEmpty()) View.GONE else View.VISIBLE
        // The add-files button is a lateinit property, so it is only touched once it has been
        // assigned.
        if (::btnExplorerAddFiles.isInitialized) {
            btnExplorerAddFiles.visibility = if (explorerStack.isEmpty()) View.GONE else View.VISIBLE
        }
    }


    private fun setupSearch() {
        searchAdapter = SearchHitAdapter(searchHits)
        listSearchHits.adapter = searchAdapter

        // Explicit searches cancel any pending debounced run first, so the same query does not run
        // twice.
        val runSearch = {
            searchLiveHandler.removeCallbacks(searchLiveRunnable)
            runSearch(live = false)
        }
        findViewById<MaterialButton>(R.id.btnMainSearch).setOnClickListener {
            runSearch()
        }
        edtMainSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch()
                true
            } else {
                false
            }
        }
        edtMainSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every edit cancels and reposts the runnable, so a live search runs only 280 ms after
            // the last keystroke.
            override fun afterTextChanged(s: Editable?) {
                searchLiveHandler.removeCallbacks(searchLiveRunnable)
                searchLiveHandler.postDelayed(searchLiveRunnable, 280)
            }
        })

        spinnerSearchProject.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Changing the project first rebuilds the Anschluss options without keeping the
                // old choice, then searches at once without the debounce delay.
                if (!searchFiltersReady) return
                if (parent?.id == R.id.spinnerSearchProject) {
                    rebuildAnschlussSpinner(preserveSelection = false)
                }
                searchLiveHandler.removeCallbacks(searchLiveRunnable)
                runSearch(live = true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        spinnerSearchAnschluss.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!searchFiltersReady) return
                searchLiveHandler.removeCallbacks(searchLiveRunnable)
                runSearch(live = true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        listSearchHits.setOnItemClickListener { _, _, position, _ ->
            val hit = searchHits.getOrNull(position) ?: return@setOnItemClickListener
            showSearchHitMenu(hit)
        }

        // Runs last, once the listeners are set, so the first population of the filters goes
        // through the same ready guard.
        refreshSearchFilters()
    }


    private fun showSearchHitMenu(hit: ArchiveHit) {
        // The order of these labels must match the which values 0, 1 and 2 handled below.
        val actions = arrayOf(
            getString(R.string.search_hit_photos),
            getString(R.string.job_menu_add_files),
            getString(R.string.search_hit_open)
        )
        AlertDialog.Builder(this)
            .setTitle(hit.addressLabel)
            .setItems(actions) { _, which ->
                FolderPrefs.addRecent(this, hit.addressLabel, hit.folderUri)
                setActivePhotoTarget(hit.addressLabel, hit.folderUri)
                when (which) {
                    0 -> launchCameraInto(hit.folderUri, hit.addressLabel)
                    1 -> startAddFilesToFolder(hit.folderUri)
                    2 -> openFolderUri(hit.folderUri, hit.addressLabel)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


    private fun startAddFilesToFolder(folderUri: Uri) {
        // The target has to be stored before launch, because the result callback reads it from
        // this field.
        pendingAddFilesFolderUri = folderUri
        try {
            addFilesLauncher.launch(arrayOf("*/*"))
        } catch (_: Exception) {
            // If the picker cannot be launched, the target is reset and the user sees the failure
            // message.
            pendingAddFilesFolderUri = null
            toast(getString(R.string.files_added_fail))
        }
    }


    private fun selectedSearchProject(): String? =
        searchProjectOptions.getOrNull(spinnerSearchProject.selectedItemPosition)


    private fun selectedSearchAnschluss(): String? =
        searchAnschlussOptions.getOrNull(spinnerSearchAnschluss.selectedItemPosition)


    private fun refreshSearchFilters() {
        val base = FolderPrefs.getBaseUri(this)
        // The current choices are captured before the option lists are cleared, so they can be
        // restored afterwards.
        val previousProject = selectedSearchProject()
        val previousAnschluss = selectedSearchAnschluss()

        searchFiltersReady = false
        searchProjectOptions.clear()
        searchProjectOptions.add(null)
        val projectLabels = mutableListOf(getString(R.string.search_all_projects))
        if (base != null) {
            // Projects are only listed once a base folder has been chosen; otherwise only the "all
            // projects" entry remains.
            for (p in ArchiveSearch.listProjects(this, base, FolderPrefs.getArchiveFolderName(this))) {
                searchProjectOptions.add(p)
                projectLabels.add(p)
            }
        }
        spinnerSearchProject.adapter = ArrayAdapter(this, R.layout.spinner_item, projectLabels)
            .apply { setDropDownViewResource(R.layout.spinner_dropdown_item) }

        // Restores the earlier project ignoring case, so "Nord" matches a new entry "nord" at
        // index 1. A project that no longer exists falls back to index 0, "all".
        val restoreProjectIndex = previousProject?.let { prev ->
            searchProjectOptions.indexOfFirst { it.equals(prev, ignoreCase = true) }.takeIf { it >= 0 } ?: 0
        } ?: 0
        // Passing false sets the selection without animation.
        spinnerSearchProject.setSelection(restoreProjectIndex.coerceAtLeast(0), false)

        // The Anschluss spinner is rebuilt for the restored project and tries to keep the earlier
        // Anschluss.
        rebuildAnschlussSpinner(preserveSelection = true, preferred = previousAnschluss)
        // Searches from the spinners are turned back on only after both spinners have been
        // rebuilt.
        searchFiltersReady = true
    }


    /**
     * Refills the Anschluss spinner for the currently selected project and tries to keep a
     * selection: preferred wins over the current selection, and with neither, position 0 ("all")
     * is chosen. Example: with the options rebuilt as [null, "a", "b"] and the wanted name "B",
     * the case-insensitive match gives index 2.
     */
    private fun rebuildAnschlussSpinner(preserveSelection: Boolean, preferred: String? = null) {
        val baseUri = FolderPrefs.getBaseUri(this)
        val projekt = selectedSearchProject()
        // Captured before the option list is cleared, because the old selection is needed again
        // after the list has been rebuilt.
        val keepAnschluss = preferred ?: if (preserveSelection) selectedSearchAnschluss() else null
        searchAnschlussOptions.clear()
        searchAnschlussOptions.add(null)
        val labels = mutableListOf<String>(getString(R.string.search_all_anschluss))
        // Without a base folder only the "all" entry remains, so the spinner still has a valid
        // position 0.
        if (baseUri != null) {
            ArchiveSearch.listAnschlussgebiete(
                this,
                baseUri,
                FolderPrefs.getArchiveFolderName(this),
                projekt
            ).forEach { anschluss ->
                searchAnschlussOptions.add(anschluss)
                labels.add(anschluss)
            }
        }
        // A new adapter is set on every rebuild. labels and searchAnschlussOptions were filled in
        // the same order, so their positions line up.
        spinnerSearchAnschluss.adapter = ArrayAdapter(
            this,
            R.layout.spinner_item,
            labels
        ).apply { setDropDownViewResource(R.layout.spinner_dropdown_item) }
        // If no entry matches, indexOfFirst returns -1, takeIf turns that into null, and the
        // selection falls back to 0, the "all" entry.
        val index = keepAnschluss?.let { wanted ->
            searchAnschlussOptions.indexOfFirst { it.equals(wanted, ignoreCase = true) }.takeIf { it >= 0 }
        } ?: 0
        spinnerSearchAnschluss.setSelection(index.coerceAtLeast(0), false)
    }


    /**
     * Runs the archive search on the calling thread and shows the hits. live marks calls made
     * while typing: the "running" status is then skipped, and a query that is too short gets its
     * own message. Without a project or Anschluss filter, at least two non-blank characters are
     * required. With a filter, a blank query lists every hit inside that filter.
     */
    private fun runSearch(live: Boolean = false) {
        val baseUri = FolderPrefs.getBaseUri(this)
        if (baseUri == null) {
            txtMainSearchStatus.setText(R.string.err_no_base)
            return
        }
        val query = (edtMainSearch.text?.toString() ?: "").orEmpty()
        val projekt = selectedSearchProject()
        val anschluss = selectedSearchAnschluss()
        val hasFilter = !projekt.isNullOrBlank() || !anschluss.isNullOrBlank()
        // Example: the query " a " trims to one character, so with no filter the hit list is
        // emptied. If live is true and the raw query is not empty, the too-short message shows;
        // otherwise the general hint shows.
        if (!hasFilter && query.trim().length < 2) {
            searchHits.clear()
            searchAdapter.notifyDataSetChanged()
            txtMainSearchStatus.setText(
                if (live && query.isNotEmpty()) R.string.search_too_short else R.string.search_live_hint
            )
            return
        }
        if (!live) txtMainSearchStatus.setText(R.string.search_running)
        val hits = ArchiveSearch.searchArchive(
            this,
            baseUri,
            FolderPrefs.getArchiveFolderName(this),
            query,
            projekt,
            anschluss
        )
        // The list is replaced only after the search returns, so the old hits stay visible while a
        // search runs.
        searchHits.clear()
        searchHits.addAll(hits)
        searchAdapter.notifyDataSetChanged()
        // The order of cases matters. An empty result wins first. A blank query with a filter then
        // shows the browse text with a count, so a single browse hit reads as a count rather than
        // the one-hit text.
        txtMainSearchStatus.text = when {
            hits.isEmpty() -> getString(R.string.search_none)
            query.isBlank() && hasFilter -> getString(R.string.search_browse_filtered, hits.size)
            hits.size == 1 -> getString(R.string.search_one)
            else -> getString(R.string.search_count, hits.size)
        }
    }


    /**
     * Fills every settings field from FolderPrefs and attaches all listeners, reading the lateinit
     * views. Switches persist as soon as they change. Prefix, archive folder name and sync host,
     * port and pin are written only when the save button is pressed.
     */
    private fun setupSettings() {
        bindSettingsHubRows()
        txtAppVersion.text = getString(R.string.app_version_line, "2.1.11")
        btnChangelog.setOnClickListener { openChangelog() }
        edtSettingsPrefix.setText(FolderPrefs.getDayPrefix(this))
        edtSettingsArchive.setText(FolderPrefs.getArchiveFolderName(this))
        findViewById<EditText>(R.id.edtPcSyncHost).setText(FolderPrefs.getPcSyncHost(this))
        findViewById<EditText>(R.id.edtPcSyncPort).setText(FolderPrefs.getPcSyncPort(this).toString())
        findViewById<EditText>(R.id.edtPcSyncPin).setText(FolderPrefs.getPcSyncPin(this))
        refreshPcSyncSelectedLabel()
        refreshSettingsBase()
        bindSyncSettingsUi()
        bindAppSettingsUi()
        btnMoreExplorer.setOnClickListener { showExplorerNav(false) }
        btnMoreArchive.setOnClickListener { confirmArchiveDays() }
        btnMoreExport.setOnClickListener { exportTodayZip() }
        findViewById<MaterialButton>(R.id.btnMorePcSync).setOnClickListener { sendTodayToPc() }
        findViewById<MaterialButton>(R.id.btnMorePcSyncArchive).setOnClickListener { sendArchiveToPc(true) }
        findViewById<MaterialButton>(R.id.btnMoreRescan).setOnClickListener { rescanAll() }
        findViewById<MaterialButton>(R.id.btnMoreCleanup).setOnClickListener { runCleanupScan() }
        findViewById<MaterialButton>(R.id.btnMoreSearch).setOnClickListener { showSearchNav() }
        btnMoreHelp.setOnClickListener { showProjektTour(true) }
        // Passing null opens the picker without an initial folder; the result arrives in
        // pickTree's callback.
        findViewById<MaterialButton>(R.id.btnSettingsPickBase).setOnClickListener { pickTree.launch(null) }
        findViewById<MaterialButton>(R.id.btnPcSyncTest).setOnClickListener { testPcSyncConnection() }
        findViewById<MaterialButton>(R.id.btnPcSyncDiscover).setOnClickListener { discoverPcSyncPeers() }
        findViewById<MaterialButton>(R.id.btnPcSyncScanQr).setOnClickListener { scanPcSyncQr() }
        findViewById<MaterialButton>(R.id.btnPcSyncSaveCurrent).setOnClickListener {
            saveCurrentPcToList()
            refreshPcSyncSelectedLabel()
        }
        val switchAuto = findViewById<SwitchMaterial>(R.id.switchPcSyncAutoArchive)
        // The stored state is set before the listener is attached, so this initial assignment does
        // not fire the listener and write the value back; the caller-ID switches below follow the
        // same order.
        switchAuto.isChecked = FolderPrefs.isPcSyncAutoArchiveAfterDay(this)
        switchAuto.setOnCheckedChangeListener { _, isChecked ->
            FolderPrefs.setPcSyncAutoArchiveAfterDay(this, isChecked)
        }
        // onlyUnsynced true sends only entries not yet marked as sent, while the full variant
        // ignores those marks; the clear button below resets the marks.
        findViewById<MaterialButton>(R.id.btnPcSyncArchive).setOnClickListener { sendArchiveToPc(onlyUnsynced = true) }
        findViewById<MaterialButton>(R.id.btnPcSyncArchiveFull).setOnClickListener { sendArchiveToPc(onlyUnsynced = false) }
        findViewById<MaterialButton>(R.id.btnPcSyncClearMarks).setOnClickListener {
            FolderPrefs.clearPcSyncedArchiveLeaves(this)
            toast(getString(R.string.pc_sync_marks_cleared))
        }
        // Host, port and pin are read from their fields by savePcSyncSettingsFromUi. rescanAll
        // runs last, after the new prefix and archive name are stored.
        findViewById<MaterialButton>(R.id.btnSettingsSave).setOnClickListener {
            FolderPrefs.setDayPrefix(this, edtSettingsPrefix.text?.toString().orEmpty())
            FolderPrefs.setArchiveFolderName(this, edtSettingsArchive.text?.toString().orEmpty())
            savePcSyncSettingsFromUi()
            toast(getString(R.string.msg_settings_saved))
            rescanAll()
        }
        findViewById<MaterialButton>(R.id.btnSettingsArchiveToday).setOnClickListener {
            startArchive(
                ReceiverService.ACTION_ARCHIVE_TODAY,
                confirmTitle = getString(R.string.confirm_archive_today_title),
                confirmMessage = getString(R.string.confirm_archive_today_msg)
            )
        }
        switchCallerId.isChecked = FolderPrefs.isCallerIdEnabled(this)
        // Turning the feature on defers both the stored flag and the index refresh to
        // runWhenCallerIdReady, so the flag is saved only when that callback runs. Turning it off
        // takes effect at once.
        switchCallerId.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                runWhenCallerIdReady {
                    FolderPrefs.setCallerIdEnabled(this, true)
                    rebuildPhoneIndex(false)
                    refreshCallerIdStatus()
                    toast(getString(R.string.caller_id_enabled_toast))
                }
            } else {
                FolderPrefs.setCallerIdEnabled(this, false)
                refreshCallerIdStatus()
                toast(getString(R.string.caller_id_disabled_toast))
            }
        }
        btnCallerAdvanced.setOnClickListener { showCallerIdAdvanced() }
        switchCallerIdIncludeLocal.isChecked = FolderPrefs.isCallerIdIncludeLocal(this)
        switchCallerIdIncludeLocal.setOnCheckedChangeListener { _, isChecked ->
            FolderPrefs.setCallerIdIncludeLocal(this, isChecked)
        }
        edtApiBaseUrl.setText(FolderPrefs.getApiBaseUrl(this))
        // The URL is saved when the field loses focus. The login button saves it again first, so a
        // value typed without leaving the field is not lost.
        edtApiBaseUrl.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                FolderPrefs.setApiBaseUrl(this, edtApiBaseUrl.text?.toString().orEmpty())
            }
        }
        btnApiLogin.setOnClickListener {
            FolderPrefs.setApiBaseUrl(this, edtApiBaseUrl.text?.toString().orEmpty())
            startLoginFlow()
        }
        btnApiLogout.setOnClickListener {
            // A blank field falls back to the default API address from resources, the same
            // fallback the projects button uses.
            val baseUrl = edtApiBaseUrl.text?.toString().orEmpty().ifBlank { getString(R.string.caller_id_api_default) }
            val token = FolderPrefs.getApiToken(this)
            lifecycleScope.launch {
                // The server logout is attempted only with a stored API token, and a failure is
                // ignored. The local session and the project cache are cleared in every case.
                if (!token.isNullOrBlank()) {
                    withContext(Dispatchers.IO) {
                        NetDateApiClient.logout(baseUrl, token, DeviceInstall.userAgent(this@MainActivity))
                    }
                }
                FolderPrefs.clearApiAuth(this@MainActivity)
                PhoneIndex.invalidateServer(this@MainActivity)
                refreshCallerIdStatus()
            }
        }
        btnCallerIdProjects.setOnClickListener {
            val baseUrl = edtApiBaseUrl.text?.toString().orEmpty().ifBlank { getString(R.string.caller_id_api_default) }
            // Project listing uses the API login token, like logout.
            val token = FolderPrefs.getApiToken(this)
            if (token.isNullOrBlank()) {
                toast(getString(R.string.caller_id_need_login))
                return@setOnClickListener
            }
            lifecycleScope.launch {
                val (projects, error) = withContext(Dispatchers.IO) {
                    NetDateApiClient.fetchProjects(baseUrl, token, DeviceInstall.userAgent(this@MainActivity))
                }
                when {
                    error != null -> toast(error)
                    else -> {
                        // Each project goes on its own bulleted line. An empty list gives a blank
                        // string, which the dialog replaces with the empty-list message.
                        val names = projects.joinToString("\n") { "• ${it.name}" }
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle(R.string.caller_id_projects_row)
                            .setMessage(names.ifBlank { getString(R.string.caller_id_projects_empty) })
                            .setPositiveButton(R.string.btn_close, null)
                            .show()
                    }
                }
            }
        }
        // With a caller-ID token the local projects are pushed. Success needs both a true result
        // and no lastError; otherwise lastError or a generic failure text is shown. Without a
        // token the mode prompt opens instead.
        btnCallerIdSyncServer.setOnClickListener {
            if (!FolderPrefs.getApiToken(this).isNullOrBlank()) {
                syncCallerIdFromServer()
            } else {
                promptCallerIdMode(fromCallerIdButton = true)
            }
        }
        btnCallerIdRole.setOnClickListener {
            when {
                // Phone mode goes straight to the mode prompt. Without an admin session a login
                // comes first, and the prompt opens only when it succeeds; the status is refreshed
                // either way.
                FolderPrefs.getCallerIdMode(this) == FolderPrefs.CALLER_ID_MODE_PHONE -> promptCallerIdMode(fromCallerIdButton = true)
                FolderPrefs.getApiToken(this).isNullOrBlank() -> {
                    promptAdminLoginDialog { ok ->
                        refreshCallerIdStatus()
                        if (ok) promptCallerIdMode(fromCallerIdButton = true)
                    }
                }
                else -> promptCallerIdMode(fromCallerIdButton = true)
            }
        }
        btnCallerIdRebuild.setOnClickListener {
            runWhenCallerIdReady {
                // The cache is cleared and the last sync time reset to 0 before the rebuild
                // starts, so no earlier sync time stays stored while the index is rebuilt in the
                // coroutine.
                PhoneIndex.invalidate(this)
                FolderPrefs.setCallHistoryLastSync(this, 0L)
                toast(getString(R.string.caller_id_rebuild_toast))
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        PhoneIndex.rebuildLocal(this@MainActivity)
                        PhoneIndex.rebuild(this@MainActivity)
                    }
                    refreshCallerIdStatus()
                }
            }
        }
        btnCallerIdTest.setOnClickListener {
            runWhenCallerIdReady {
                refreshCallerIdStatus()
                // Collects a diagnostic text: session flags, index diagnostics, the last call
                // time, permission states and a sample lookup.
                val buildStamp = "auth:${FolderPrefs.isCallerIdAuthSession(this)}|" +
                    "phone:${FolderPrefs.isCallerIdPhoneSession(this)}"
                // Each entry reads like "READ_CALL_LOG: OK", using the part of the permission name
                // after its last dot.
                val permStatus = arrayOf(
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_CONTACTS
                ).joinToString { perm ->
                    val granted = ContextCompat.checkSelfPermission(this, perm) ==
                        PackageManager.PERMISSION_GRANTED
                    "${perm.substringAfterLast('.')}: ${if (granted) "OK" else "FEHLT"}"
                }
                val examples = PhoneIndex.lookup(this, "017000000000")?.toString() ?: "—"
                val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
                // A stored value of 0 or less means no call was recorded, and it shows as a dash.
                val lastRun = FolderPrefs.getCallerIdLastCallAt(this).takeIf { it > 0L }
                    ?.let { fmt.format(Date(it)) } ?: "—"
                val msg = buildString {
                    appendLine(buildStamp)
                    appendLine("Index: ${PhoneIndex.count(this@MainActivity)} (lokal ${PhoneIndex.countLocal(this@MainActivity)}, Server ${PhoneIndex.countServer(this@MainActivity)})")
                    appendLine("Letztes Anrufs-Ereignis: $lastRun")
                    appendLine(permStatus)
                    appendLine()
                    appendLine(examples)
                }
                CallerIdNotifier.showTest(this)
                // The toast is cut to 400 characters, and the dialog below carries the full text.
                toast(
                    getString(R.string.caller_id_test_toast, examples).take(400)
                )
                AlertDialog.Builder(this)
                    .setTitle(R.string.caller_id_test_dialog_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.btn_close, null)
                    .show()
            }
        }
        // Runs once after all bindings, so the caller-ID status matches the stored settings when
        // the screen first appears.
        refreshCallerIdStatus()
    }


    @SuppressLint("SetTextI18n")
    private fun showAccountSheet() {
        val sheet = BottomSheetDialog(this)
        val v = layoutInflater.inflate(R.layout.sheet_account, null)
        sheet.setContentView(v)
        val txtStatus = v.findViewById<TextView>(R.id.txtAccountStatus)
        val txtServerUrl = v.findViewById<TextView>(R.id.txtAccountServerUrl)
        val btnLogin = v.findViewById<MaterialButton>(R.id.btnSheetLogin)
        val btnLogout = v.findViewById<MaterialButton>(R.id.btnSheetLogout)
        val btnPwd = v.findViewById<MaterialButton>(R.id.btnSheetChangePassword)
        val txtDevice = v.findViewById<TextView>(R.id.txtAccountDevice)
        val txtSync = v.findViewById<TextView>(R.id.txtAccountLastSync)
        val switchBio = v.findViewById<SwitchMaterial>(R.id.switchBiometricLock)
        val txtVersion = v.findViewById<TextView>(R.id.txtSheetVersion)
        txtVersion.text = getString(R.string.app_version_line, "2.1.11")

        // Updates the login state, buttons, server, device and last-sync lines of the sheet.
        fun refreshStatus(
            txtStatus: TextView,
            btnLogin: MaterialButton,
            btnLogout: MaterialButton,
            btnPwd: MaterialButton,
            txtServerUrl: TextView,
            txtDevice: TextView,
            txtSync: TextView,
        ) {
            // The user counts as logged in only when the stored token is non-blank; the display
            // name falls back to "?" when blank.
            val loggedIn = FolderPrefs.getApiToken(this).isNotBlank()
            val wpOnly = FolderPrefs.isWochenplanungOnly(this)
            val name = FolderPrefs.getApiDisplayName(this)
            txtStatus.text = if (loggedIn) {
                getString(R.string.account_logged_in, name.ifBlank { "?" })
            } else {
                getString(R.string.account_logged_out)
            }
            btnLogin.visibility = if (loggedIn) View.GONE else View.VISIBLE
            btnLogout.visibility = if (loggedIn) View.VISIBLE else View.GONE
            // Change-password needs a session that is not in Wochenplanung-only mode.
            btnPwd.visibility = if (loggedIn && !wpOnly) View.VISIBLE else View.GONE
            val apiUrl = FolderPrefs.getApiBaseUrl(this)
            txtServerUrl.visibility = if (loggedIn && apiUrl.isNotBlank()) View.VISIBLE else View.GONE
            // The URL line is shown only when logged in with a non-blank URL, which matches the
            // visibility rule just above.
            if (loggedIn && apiUrl.isNotBlank()) {
                txtServerUrl.text = getString(R.string.account_server_url_line, apiUrl)
            }
            txtDevice.text = getString(
                R.string.account_device_line,
                DeviceInstall.displayName(this).ifBlank { "–" })
            val lastSync = FolderPrefs.getLastAppointmentSyncAt(this)
            // A timestamp of 0 or less means no sync yet; otherwise the epoch millis are formatted
            // with the German day-first pattern, e.g. "05.03.2024 14:07".
            txtSync.text = if (lastSync > 0) {
                val df = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
                getString(R.string.account_sync_line, df.format(Date(lastSync)))
            } else {
                getString(R.string.account_sync_never)
            }
        }

        // The stored state is applied before the listener is attached, so this initial setting
        // does not write prefs or change the unlock flag.
        switchBio.isChecked = FolderPrefs.isBiometricLock(this)
        refreshStatus(txtStatus, btnLogin, btnLogout, btnPwd, txtServerUrl, txtDevice, txtSync)

        switchBio.setOnCheckedChangeListener { _, isChecked ->
            FolderPrefs.setBiometricLock(this, isChecked)
            if (!isChecked) biometricUnlockedThisProcess = true
        }

        btnLogin.setOnClickListener {
            // The sheet is closed before the login flow starts, so the two do not overlap.
            sheet.dismiss()
            startLoginFlow()
        }
        btnLogout.setOnClickListener {
            // After the session is cleared, the project cache, badges, stored KFZ reminder count
            // and hub tiles are reset in turn, and the app returns to the hub home view.
            logoutApiSession()
            cachedApiProjects = emptyList()
            refreshCallerIdStatus()
            // Redraws the still-open sheet in its logged-out state, with Login shown and Logout
            // and password hidden.
            refreshStatus(txtStatus, btnLogin, btnLogout, btnPwd, txtServerUrl, txtDevice, txtSync)
            updateToolbarProfileButton()
            applyOfficeModeUi()
            setWpNavBadgeVisible(false)
            setHubWpBannerVisible(false)
            applyInboxBadge(0)
            applyKfzBadge(0)
            FolderPrefs.setKfzReminderCount(this, 0)
            refreshHubTiles()
            showHubHome()
            toast(getString(R.string.caller_id_api_logout))
        }
        btnPwd.setOnClickListener {
            sheet.dismiss()
            showChangePasswordDialog()
        }
        v.findViewById<MaterialButton>(R.id.btnSheetOpenSettings).setOnClickListener {
            sheet.dismiss()
            openAppSettings(0)
        }

        sheet.setOnDismissListener {
            // If caller setup was started but the sheet is closed without a login, the pending
            // flag is dropped and the caller-ID status is redrawn.
            if (callerSetupPending && FolderPrefs.getApiToken(this).isEmpty()) {
                callerSetupPending = false
                refreshCallerIdStatus()
            }
        }
        sheet.show()
    }


    /**
     * Needs at least 8 characters with a lowercase letter, an uppercase letter, a digit and a
     * non-alphanumeric character; "Abcdef1!" passes, "abcdef1!" fails for lack of an uppercase
     * letter.
     */
    private fun isStrongPassword(pwd: String) =
        pwd.length >= 8 && pwd.any { it.isLowerCase() } && pwd.any { it.isUpperCase() } &&
            pwd.any { it.isDigit() } && pwd.any { !it.isLetterOrDigit() }


    /**
     * In forced mode the dialog cannot be cancelled and has no Cancel button; currentPassword,
     * when given, spares the user from typing the old password again.
     */
    private fun showChangePasswordDialog(
        forced: Boolean = false,
        currentPassword: String? = null,
    ) {
        val apiUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        // Without both URL and token no request can be made, so a hint is shown and no dialog
        // opens.
        if (apiUrl.isBlank() || token.isBlank()) {
            toast(getString(R.string.caller_id_need_login))
            return
        }
        // These padding values are raw pixels, because setPadding takes pixels.
        val pad = 48
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, 24, pad, 8)
        }
        // The old password comes from the argument first, then from a stored pending setup
        // password; empty strings count as absent.
        val currentFromLogin = currentPassword?.takeIf { it.isNotEmpty() }
            ?: FolderPrefs.getPendingSetupPassword(this).takeIf { it.isNotEmpty() }
        // The current-password field is hidden only in forced mode and only when the old password
        // is already known.
        val hideCurrentField = forced && !currentFromLogin.isNullOrEmpty()

        val edtCurrent = EditText(this).apply { hint = getString(R.string.account_pwd_current); inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD; visibility = if (hideCurrentField) View.GONE else View.VISIBLE }
        val edtNew = EditText(this).apply { hint = getString(R.string.account_pwd_new); inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val edtConfirm = EditText(this).apply { hint = getString(R.string.account_pwd_confirm); inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val txtHint = TextView(this).apply {
            text = getString(if (forced) R.string.account_pwd_hint_forced else R.string.account_pwd_hint)
            setTextColor(getColor(R.color.nd_muted))
            textSize = 12f
            setPadding(0, 12, 0, 0)
        }
        // A hidden field is not added to the layout at all.
        if (edtCurrent.visibility == View.VISIBLE) layout.addView(edtCurrent)
        layout.addView(edtNew)
        layout.addView(edtConfirm)
        layout.addView(txtHint)

        // The positive button gets a null listener here and is wired in the show listener, so
        // failed checks leave the dialog open.
        val builder = AlertDialog.Builder(this)
            .setTitle(if (forced) R.string.account_change_password_forced else R.string.account_change_password)
            .setView(layout)
            .setCancelable(!forced)
            .setPositiveButton(android.R.string.ok, null)
        if (!forced) {
            builder.setNegativeButton(android.R.string.cancel, null)
        }
        val dialog = builder.create()
        if (forced) forcePasswordDialogShowing = true
        dialog.setOnDismissListener { if (forced) forcePasswordDialogShowing = false }
        dialog.setOnShowListener {
            // Replacing the button's click handler after show stops the automatic dismiss; only a
            // successful change closes the dialog.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // A typed value takes priority; an empty field falls back to the password known
                // from login.
                val current = edtCurrent.text?.toString()?.trim().orEmpty().ifEmpty { currentFromLogin.orEmpty() }
                val newPwd = edtNew.text?.toString()?.trim().orEmpty()
                val confirm = edtConfirm.text?.toString()?.trim().orEmpty()
                if (current.isEmpty()) {
                    toast(getString(R.string.account_pwd_current_required))
                    return@setOnClickListener
                }
                if (!isStrongPassword(newPwd)) {
                    toast(getString(R.string.account_pwd_too_weak))
                    return@setOnClickListener
                }
                if (newPwd != confirm) {
                    toast(getString(R.string.account_pwd_mismatch))
                    return@setOnClickListener
                }
                // Disabled to block double submits; every failure path below enables it again.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                lifecycleScope.launch {
                    try {
                        // The network call runs on IO; the result is read with
                        // optBoolean/optString, so missing keys yield false or an empty string.
                        val res = withContext(Dispatchers.IO) {
                            NetDateApiClient.changePassword(
                                base = apiUrl,
                                token = token,
                                newPassword = newPwd,
                                userAgent = DeviceInstall.userAgent(this@MainActivity),
                                currentPassword = current,
                            )
                        }
                        if (res.success) {
                            val displayName = FolderPrefs.getApiDisplayName(this@MainActivity)
                            // The server sends no new token, so the current one is kept.
                            val tokenToSave = token
                            // The session is rewritten with the same URL, name and Wochenplanung
                            // flag, changing only the token.
                            FolderPrefs.setSession(
                                this@MainActivity,
                                apiUrl,
                                tokenToSave,
                                displayName,
                                wochenplanungOnly = FolderPrefs.isWochenplanungOnly(this@MainActivity),
                            )
                            FolderPrefs.setMustChangePassword(this@MainActivity, false)
                            // In forced mode the pending setup password is kept, and it is
                            // overwritten just below.
                            if (!forced) {
                                FolderPrefs.clearPendingSetupPassword(this@MainActivity)
                            }
                            // In forced mode the new password is kept for the web login; otherwise
                            // it is null and nothing is saved.
                            val webNewPwd = if (forced) newPwd else null
                            webNewPwd?.let { FolderPrefs.setPendingSetupPassword(this@MainActivity, it) }
                            dialog.dismiss()
                            refreshCallerIdStatus()
                            updateToolbarProfileButton()
                            // A forced change ends with the copy dialog for the new password
                            // instead of a toast.
                            if (forced) showSetupPasswordCopyDialog(webNewPwd)
                            else toast(getString(R.string.account_pwd_changed))
                        } else {
                            toast(getString(R.string.account_pwd_change_failed, res.error ?: "?"))
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                        }
                    } catch (_: SocketTimeoutException) {
                        toast(getString(R.string.msg_import_timeout))
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                    } catch (e: Exception) {
                        toast(getString(R.string.account_pwd_change_failed, e.message ?: "?"))
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                    }
                }
            }
        }
        dialog.show()
    }


    /**
     * After a forced change the new password is shown once, so it can be copied for the web
     * login; without one only the "changed" toast appears.
     */
    private fun showSetupPasswordCopyDialog(password: String?) {
        if (password.isNullOrBlank()) {
            toast(getString(R.string.account_pwd_changed))
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.account_pwd_changed)
            .setMessage(password)
            .setPositiveButton(android.R.string.copy) { _, _ ->
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                cm?.setPrimaryClip(android.content.ClipData.newPlainText(getString(R.string.account_pwd_new), password))
            }
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }


    // ── API-Anmeldung ─────

    private fun startLoginFlow(prefillUser: String? = null, prefillPass: String? = null) {
        // The saved URL wins, and the on-screen field is only a fallback. Both empty gives an
        // empty prefill.
        val base = FolderPrefs.getApiBaseUrl(this).ifBlank {
            if (::edtApiBaseUrl.isInitialized) edtApiBaseUrl.text?.toString().orEmpty() else ""
        }
        // The login dialog opens only after the user confirms a URL that is non-empty once
        // normalized.
        showServerUrlDialog(NetDateApiClient.normalizeBaseUrl(base)) { url ->
            showApiLoginDialog(url, prefillUser, prefillPass)
        }
    }


    private fun showServerUrlDialog(prefill: String = "", onReady: (String) -> Unit) {
        val input = TextInputEditText(this).apply {
            inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI
            hint = getString(R.string.caller_id_api_url_hint)
            setText(prefill)
            // Puts the cursor after the prefilled text. A null text gives position 0.
            setSelection(text?.length ?: 0)
            setPadding(48, 32, 48, 32)
        }
        val wrap = TextInputLayout(this).apply {
            hint = getString(R.string.caller_id_api_url)
            addView(input)
            setPadding(48, 24, 48, 0)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.account_server_url_title)
            .setMessage(R.string.account_server_url_msg)
            .setView(wrap)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val url = NetDateApiClient.normalizeBaseUrl(input.text?.toString().orEmpty())
                // The dialog still closes after this early return, because a positive-button
                // listener dismisses it, so onReady is never called and the flow ends.
                if (url.isEmpty()) {
                    toast(getString(R.string.caller_id_need_url))
                    return@setPositiveButton
                }
                // Saved before onReady, so the login dialog's own lookup finds the same URL.
                FolderPrefs.setApiBaseUrl(this, url)
                if (::edtApiBaseUrl.isInitialized) {
                    edtApiBaseUrl.setText(url)
                }
                onReady(url)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


    private fun launchSetupQrScanForLogin() {
        // Clears a fill callback that may be left over, so the scan that follows has no login
        // dialog fields to fill.
        onQrScanFill = null
        val opts = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt(getString(R.string.login_scan_qr))
            setBeepEnabled(false)
            setOrientationLocked(true)
            setCaptureActivity(com.journeyapps.barcodescanner.CaptureActivity::class.java)
        }
        qrScanLauncher.launch(opts)
    }


    private fun showApiLoginDialog(
        apiUrlRaw: String = "",
        prefillUser: String? = null,
        prefillPass: String? = null,
        sessionExpired: Boolean = false
    ) {
        // Fallback order is argument, then saved URL, then the screen field. For example, "" as
        // argument with nothing saved uses the field text.
        val base = apiUrlRaw.ifBlank {
            FolderPrefs.getApiBaseUrl(this).ifBlank { edtApiBaseUrl.text?.toString().orEmpty() }
        }
        val apiUrl = NetDateApiClient.normalizeBaseUrl(base)
        if (apiUrl.isEmpty()) {
            toast(getString(R.string.caller_id_need_url))
            return
        }
        // Saved and mirrored each time the dialog opens, so later calls and the screen field show
        // the URL this login uses.
        FolderPrefs.setApiBaseUrl(this, apiUrl)
        edtApiBaseUrl.setText(apiUrl)

        val root = layoutInflater.inflate(R.layout.dialog_login, null)
        val toggleMode = root.findViewById<MaterialButtonToggleGroup>(R.id.toggleLoginMode)
        val accountFields = root.findViewById<View>(R.id.loginAccountFields)
        val guestFields = root.findViewById<View>(R.id.loginGuestFields)
        val edtDeviceName = root.findViewById<TextInputEditText>(R.id.edtLoginDeviceName)
        val edtUser = root.findViewById<TextInputEditText>(R.id.edtLoginUser)
        val edtPass = root.findViewById<TextInputEditText>(R.id.edtLoginPass)
        val edtKuerzel = root.findViewById<TextInputEditText>(R.id.edtLoginKuerzel)
        val edtPin = root.findViewById<TextInputEditText>(R.id.edtLoginPin)
        // Switches between the two field groups. Account mode is the starting state.
        fun applyMode(guest: Boolean) {
            accountFields.visibility = if (guest) View.GONE else View.VISIBLE
            guestFields.visibility = if (guest) View.VISIBLE else View.GONE
        }
        edtDeviceName.setText(DeviceInstall.displayName(this))
        edtUser.setText(prefillUser ?: FolderPrefs.getApiUsername(this))
        // An empty or null prefill password leaves the field as the layout defines it.
        prefillPass?.takeIf { it.isNotEmpty() }?.let { edtPass.setText(it) }
        toggleMode.check(R.id.btnLoginModeAccount)
        applyMode(false)
        // The listener fires both when a button is unchecked and when one is checked. Acting only
        // on isChecked gives one applyMode call per switch.
        toggleMode.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) applyMode(checkedId == R.id.btnLoginModeGuest)
        }
        // Fills this dialog from a payload. The URL is changed only if it is non-empty after
        // normalization, and the mode is forced back to account, since the payload carries account
        // credentials.
        onQrScanFill = { p ->
            val url = NetDateApiClient.normalizeBaseUrl(p.baseUrl)
            if (url.isNotEmpty()) {
                FolderPrefs.setApiBaseUrl(this, url)
                edtApiBaseUrl.setText(url)
            }
            edtUser.setText(p.username)
            edtPass.setText(p.password)
            toggleMode.check(R.id.btnLoginModeAccount)
            applyMode(false)
        }
        // Uses the same scan options as launchSetupQrScanForLogin but does not clear onQrScanFill,
        // so this dialog's fields stay the target.
        root.findViewById<MaterialButton>(R.id.btnLoginScanQr).setOnClickListener {
            val opts = ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt(getString(R.string.login_scan_qr))
                setBeepEnabled(false)
                setOrientationLocked(true)
                setCaptureActivity(com.journeyapps.barcodescanner.CaptureActivity::class.java)
            }
            qrScanLauncher.launch(opts)
        }

        // Title and message are set only for an expired session. Otherwise the dialog has just the
        // layout.
        val dialog = AlertDialog.Builder(this).apply {
            if (sessionExpired) {
                setTitle(R.string.session_expired_login_title)
                setMessage(R.string.session_expired_login_msg)
            }
        }.setView(root)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        // Runs on every way of closing, including cancel and back, so no stale callback or flag
        // remains.
        dialog.setOnDismissListener {
            onQrScanFill = null
            sessionExpiredLoginOpen = false
        }

        // Dialog buttons exist only once the dialog is shown, so the OK handler is attached here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                handleLoginDialogConfirm(
                    toggleMode,
                    edtKuerzel,
                    edtPin,
                    edtUser,
                    edtDeviceName,
                    edtPass,
                    apiUrl,
                    dialog
                )
            }
        }
        dialog.show()
    }


    /** Wendet einen Setup-Payload (Server, Token, Passwort) auf das Login an. */
    private fun applySetupPayload(p: AppSetupQr.Payload) {
        // An empty normalized URL leaves the saved server URL unchanged.
        val url = NetDateApiClient.normalizeBaseUrl(p.baseUrl)
        if (url.isNotEmpty()) {
            FolderPrefs.setApiBaseUrl(this, url)
            if (::edtApiBaseUrl.isInitialized) {
                edtApiBaseUrl.setText(url)
            }
        }
        // The token is stored whether or not a password change is required.
        FolderPrefs.setPendingSetupToken(this, p.setupToken)
        if (p.requirePasswordChange) {
            // Kept so a forced change can use this password as the current one in
            // changePasswordFromDialog.
            FolderPrefs.setPendingSetupPassword(this, p.password)
            FolderPrefs.setMustChangePassword(this, true)
        } else {
            FolderPrefs.clearPendingSetupPassword(this)
            FolderPrefs.setMustChangePassword(this, false)
        }
    }


    // ── Passwort ändern ──────────────────────────────

    /**
     * Prüft die Eingaben des Passwort-Dialogs (altes Passwort, neues Passwort, Wiederholung)
     * und sendet die Änderung im Hintergrund an die API.
     */
    private fun changePasswordFromDialog(
        pendingSetupPassword: String?,
        edtOldPass: EditText,
        edtNewPass: EditText,
        edtConfirm: EditText,
        act: MainActivity,
        dlg: AlertDialog,
        forcing: Boolean,
        apiUrl: String,
        userName: String
    ) {
        // For a forced change with a stored setup password, that password replaces whatever was
        // typed in the old-password field.
        val oldPass = when {
            forcing && pendingSetupPassword != null -> pendingSetupPassword
            else -> edtOldPass.text?.toString().orEmpty()
        }
        val pw1 = edtNewPass.text?.toString().orEmpty()
        val pw2 = edtConfirm.text?.toString().orEmpty()
        // Only the first failing check is reported. For example, a blank old password together
        // with mismatched new ones shows only the "required" message.
        when {
            oldPass.isBlank() -> { toast(getString(R.string.account_pwd_current_required)); return }
            pw1 != pw2        -> { toast(getString(R.string.account_pwd_mismatch)); return }
            !isStrongPassword(pw1) -> { toast(getString(R.string.account_pwd_weak)); return }
            pw1 == oldPass    -> { toast(getString(R.string.account_pwd_same_as_old)); return }
        }
        // Disabled so a second tap cannot start another request while this one runs. It is enabled
        // again on both outcomes.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        val ctx = act
        val safeUser = userName
        val safeApi  = apiUrl
        val safeold  = oldPass
        val safeNew  = pw1
        ioExecutor.execute {
            val res = NetDateApiClient.changePassword(
                baseUrl = safeApi,
                username = safeUser,
                newPassword = safeNew,
                userAgent = DeviceInstall.userAgent(ctx),
                currentPassword = safeold
            )
            // Moves back to the main thread, because dialog and view changes must run there.
            ctx.runOnUiThread {
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                if (res.success) {
                    // The forced-change flag and pending password are cleared only when the server
                    // confirms the change.
                    FolderPrefs.setMustChangePassword(ctx, false)
                    FolderPrefs.clearPendingSetupPassword(ctx)
                    dlg.dismiss()
                    // Sitzung beenden und Oberfläche zurücksetzen.
                    logoutApiSession()
                    updateToolbarProfileButton()
                    applyOfficeModeUi()
                    applyInboxBadge(0)
                    setWpNavBadgeVisible(false)
                    setHubWpBannerVisible(false)
                    refreshHubTiles()
                    showHubHome()
                    toast(ctx.getString(R.string.account_pwd_changed))
                } else {
                    // Shows the server's error text when there is one. Otherwise it shows the
                    // generic failure message with "?" filled in.
                    toast(res.error ?: ctx.getString(R.string.caller_id_sync_fail, "?"))
                }
            }
        }
    }


    /** Anmelde-Dialog: Zweig je nach gewähltem Login-Tab bestätigen */
    private fun handleLoginDialogConfirm(
        modeGroup: MaterialButtonToggleGroup,
        edtLoginKuerzel: TextInputEditText,
        edtLoginPin: TextInputEditText,
        edtLoginUsername: TextInputEditText,
        edtLoginDeviceName: TextInputEditText,
        edtLoginPassword: TextInputEditText,
        base: String,
        dialog: AlertDialog,
    ) {
        // Only the guest tab takes this path; any other checked button falls through to the device
        // login below.
        if (modeGroup.checkedButtonId == R.id.btnLoginModeGuest) {
            val kuerzel = edtLoginKuerzel.text?.toString()?.trim().orEmpty()
            val pin = edtLoginPin.text?.toString()?.trim().orEmpty()
            if (kuerzel.isEmpty()) {
                toast(getString(R.string.wp_login_kuerzel))
                return
            }
            // matches() needs the whole string to be 4 to 6 digits: "12345" passes, while "123" or
            // "12a4" only shows the PIN hint.
            if (!pin.matches(Regex("\\d{4,6}"))) {
                toast(getString(R.string.wp_login_pin))
                return
            }
            // The dialog is closed before the request starts, so wrong credentials are reported
            // only by a toast.
            dialog.dismiss()
            ioExecutor.execute {
                val result = NetDateApiClient.loginWochenplanung(
                    base,
                    kuerzel,
                    pin,
                    DeviceInstall.userAgent(this),
                )
                runOnUiThread {
                    if (result.success && result.token != null) {
                        // Guest logins are stored under "wp:" plus the kuerzel, e.g. "wp:AB",
                        // while device logins store the plain username.
                        saveLoginResult(result, "wp:$kuerzel")
                        val name = FolderPrefs.getApiDisplayName(this).ifBlank { kuerzel }
                        toast(getString(R.string.caller_id_api_logged_in, name))
                    } else {
                        toast(result.error ?: getString(R.string.caller_id_sync_fail, "?"))
                    }
                }
            }
            // Without this return the guest path would go on into device-name validation and a
            // second login.
            return
        }
        val deviceName = edtLoginDeviceName.text?.toString()?.trim().orEmpty()
        // Username and password are sent untrimmed, unlike the device name and the guest fields.
        val username = edtLoginUsername.text?.toString() ?: ""
        val password = edtLoginPassword.text?.toString().orEmpty()
        // The length is checked after trimming, so " A " becomes "A" and is rejected.
        if (deviceName.length < 2) {
            toast(getString(R.string.device_name_required))
            return
        }
        pendingLoginDeviceName = deviceName
        DeviceInstall.setDisplayName(this, deviceName)
        // The saved base URL wins; the base argument is used only when nothing is saved.
        val loginBase = NetDateApiClient.normalizeBaseUrl(
            FolderPrefs.getApiBaseUrl(this).ifBlank { base },
        )
        // A blank stored setup token becomes null, so login gets no token rather than an empty
        // string.
        val pendingToken = FolderPrefs.getPendingSetupToken(this).ifBlank { null }
        dialog.dismiss()
        ioExecutor.execute {
            val result = NetDateApiClient.login(
                loginBase,
                username,
                password,
                DeviceInstall.userAgent(this),
                DeviceInstall.id(this),
                deviceName,
                pendingToken,
            )
            runOnUiThread {
                when {
                    // This case is checked first, so a result that both requires 2FA and has a
                    // token opens the dialog. loginBase is passed on so that verification goes to
                    // the same server.
                    result.requires2fa && result.pendingToken != null -> {
                        showApi2faDialog(loginBase, result.pendingToken!!, username, deviceName)
                    }
                    result.success && result.token != null -> {
                        saveLoginResult(result, username)
                        val name = FolderPrefs.getApiDisplayName(this).ifBlank { username }
                        toast(getString(R.string.caller_id_api_logged_in, name))
                        refreshCallerIdStatus()
                        runNetDateAppointmentSync(true)
                    }
                    else -> toast(
                        result.error ?: getString(R.string.caller_id_sync_fail, "?"),
                    )
                }
            }
        }
    }


    /** Zwei-Faktor-Dialog; akzeptiert Codes mit 6–8 Ziffern */
    private fun showApi2faDialog(
        base: String,
        pendingToken: String,
        username: String,
        deviceName: String,
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_2fa, null)
        val edtCode = dialogView.findViewById<TextInputEditText>(R.id.edt2faCode)
        val btnPaste = dialogView.findViewById<MaterialButton>(R.id.btn2faPaste)
        // The positive button gets no listener here; its real handler is attached in the show
        // listener, so an invalid code does not trigger AlertDialog's automatic dismiss.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton(R.string.caller_id_2fa_confirm, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        fun digitsOnly(raw: String): String =
            showApi2faDialogDigitsOnly(raw)

        // Returns true if the clipboard contained digits that were inserted
        fun pasteFromClipboard(): Boolean {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            // Only the first clip item is read; an empty or missing clipboard gives "", which
            // leads to the empty-paste toast.
            val clip = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
            val raw = clip?.coerceToText(this)?.toString().orEmpty()
            val digits = digitsOnly(raw)
            if (digits.isEmpty()) {
                toast(getString(R.string.caller_id_2fa_paste_empty))
                return false
            }
            edtCode.setText(digits)
            edtCode.setSelection(digits.length)
            toast(getString(R.string.caller_id_2fa_paste_ok))
            return true
        }

        btnPaste.setOnClickListener {
            // A paste with at least six digits submits at once; shorter pastes wait for manual
            // confirmation.
            if (pasteFromClipboard() && digitsOnly(edtCode.text?.toString().orEmpty()).length >= 6) {
                submitCode(edtCode, base, pendingToken, username, deviceName, dialog)
            }
        }
        edtCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val cleaned = digitsOnly(s?.toString().orEmpty())
                // setText fires this watcher again, but on that second pass the text is already
                // clean, so the recursion stops after one round.
                if (cleaned != s?.toString()) {
                    edtCode.setText(cleaned)
                    edtCode.setSelection(cleaned.length)
                }
                // This only ever enables the button; shorter input leaves its state unchanged.
                if (cleaned.length >= 6) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                }
            }
        })
        edtCode.addTextChangedListener(Api2faCodeWatcher(edtCode, dialog, this, base, pendingToken, deviceName, username))
        edtCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitCode(edtCode, base, pendingToken, username, deviceName, dialog)
                true
            } else {
                false
            }
        }

        // getButton returns the button only after the dialog is shown, which is why the click
        // handler is attached here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                submitCode(edtCode, base, pendingToken, username, deviceName, dialog)
            }
            edtCode.requestFocus()
        }
        dialog.show()
    }


    private fun submitCode(
        edtCode: TextInputEditText,
        base: String,
        pendingToken: String,
        username: String,
        deviceName: String,
        dialog: AlertDialog,
    ) {
        val code = showApi2faDialogDigitsOnly(edtCode.text?.toString().orEmpty())
        if (code.length < 6) {
            toast(getString(R.string.caller_id_2fa_hint))
            return
        }
        dialog.dismiss()
        // Read on the UI thread before the request is queued, then passed as the previous setup
        // token.
        val previousToken = FolderPrefs.getPendingSetupToken(this).ifBlank { null }
        ioExecutor.execute {
            val result = NetDateApiClient.verify2fa(
                base,
                pendingToken,
                code,
                DeviceInstall.userAgent(this),
                DeviceInstall.id(this),
                deviceName.ifBlank {
                    // The device name falls back in order: the argument, then the name saved at
                    // login, then the stored display name.
                    pendingLoginDeviceName.ifBlank { DeviceInstall.displayName(this) }
                },
                previousToken,
            )
            runOnUiThread {
                if (result.success && result.token != null) {
                    saveLoginResult(result, username)
                    val name = FolderPrefs.getApiDisplayName(this).ifBlank { username }
                    toast(getString(R.string.caller_id_api_logged_in, name))
                    refreshCallerIdStatus()
                    runNetDateAppointmentSync(true)
                } else {
                    toast(result.error ?: getString(R.string.caller_id_sync_fail, "2FA"))
                    // On failure a new dialog opens with the same pending token, and the
                    // previously typed code is lost.
                    showApi2faDialog(base, pendingToken, username, deviceName)
                }
            }
        }
    }


    private fun showCallerIdProjectsDialog() {
        // A non-empty text field wins; only an empty field falls back to the saved URL, and
        // whitespace is left to normalizeBaseUrl.
        val base = NetDateApiClient.normalizeBaseUrl(
            edtApiBaseUrl.text?.toString().orEmpty().ifEmpty { FolderPrefs.getApiBaseUrl(this) },
        )
        val token = FolderPrefs.getApiToken(this)
        if (base.isEmpty()) {
            toast(getString(R.string.caller_id_need_url))
            return
        }
        if (token.isEmpty()) {
            toast(getString(R.string.caller_id_need_login))
            return
        }
        ioExecutor.execute {
            val (projects, error) = NetDateApiClient.fetchProjects(
                base,
                token,
                DeviceInstall.userAgent(this),
            )
            runOnUiThread {
                // An empty list counts as failure even without an error message, and the toast
                // then names "Projekte".
                if (projects.isEmpty()) {
                    toast(
                        error ?: getString(R.string.caller_id_sync_fail, "Projekte"),
                    )
                    return@runOnUiThread
                }
                cachedApiProjects = projects
                val labels = projects.map { it.name }.toTypedArray()
                val selected = FolderPrefs.getCallerIdProjectIds(this)
                // The listener below changes this array in place, and the OK handler passes the
                // final state to confirmCallerIdProjects.
                val checked = projects.map { it.id in selected }.toBooleanArray()
                AlertDialog.Builder(this)
                    .setTitle(R.string.caller_id_projects_title)
                    .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                        checked[which] = isChecked
                    }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        confirmCallerIdProjects(projects, checked)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }


    /**
     * Uses the URL field's text, or the stored URL if the field is empty, and normalizes and saves
     * it before any checks, so an empty result is saved too. It then stops with a toast at the
     * first missing input, in this order: URL, token, project IDs.
     */
    private fun syncCallerIdFromServer() {
        val base = NetDateApiClient.normalizeBaseUrl(
            edtApiBaseUrl.text?.toString().orEmpty().ifEmpty { FolderPrefs.getApiBaseUrl(this) },
        )
        FolderPrefs.setApiBaseUrl(this, base)
        val token = FolderPrefs.getApiToken(this)
        val ids = FolderPrefs.getCallerIdProjectIds(this).toList()
        if (base.isEmpty()) {
            toast(getString(R.string.caller_id_need_url))
            return
        }
        if (token.isEmpty()) {
            toast(getString(R.string.caller_id_need_login))
            return
        }
        if (ids.isEmpty()) {
            toast(getString(R.string.caller_id_need_projects))
            return
        }
        toast(getString(R.string.caller_id_sync_running))
        ioExecutor.execute {
            val result = NetDateApiClient.fetchCallerEntries(
                base,
                token,
                ids,
                DeviceInstall.userAgent(this),
            )
            if (!result.success) {
                // Toasts must run on the UI thread; a null error is shown as "?".
                runOnUiThread {
                    toast(getString(R.string.caller_id_sync_fail, result.error ?: "?"))
                }
                return@execute
            }
            // n is the collection returned by the import; its size is the imported count shown in
            // the success toast.
            val n = PhoneIndex.importServerEntries(this, result.entries)
            // When local contacts are included, the local part is rebuilt first and the combined
            // index after it, so the combined index contains both the fresh server entries and the
            // local ones.
            if (FolderPrefs.isCallerIdIncludeLocal(this)) {
                PhoneIndex.rebuildLocal(this)
                PhoneIndex.rebuild(this)
            }
            // Prefers the server's own project count: stats with a three-element "projects" array
            // gives 3, while missing stats or a missing array falls back to the requested IDs, for
            // example 2.
            val projectCount = result.stats?.optJSONArray("projects")?.length()
                ?: ids.size
            runOnUiThread {
                refreshCallerIdStatus()
                toast(getString(R.string.caller_id_sync_ok, n.size, projectCount))
            }
        }
    }


    /**
     * Clears every asked flag so a new run can request each step again.
     */
    private fun startCallerSetupWizard() {
        callerSetupPending = true
        callerSetupAskedNotif = false
        callerSetupAskedAnswer = false
        callerSetupAskedRole = false
        callerSetupAskedLogin = false
        continueCallerPermissionWizard()
    }


    /**
     * Each pass stops at the first step still needed: notification permission, answer-calls
     * permission, screening role, then login. When no step is left, the wizard ends, the status is
     * refreshed and a sync starts if a token and projects exist.
     */
    private fun continueCallerPermissionWizard() {
        if (!callerSetupPending) {
            return
        }
        if (isFinishing) {
            return
        }
        // Turning caller ID off ends the wizard instead of asking for permissions it no longer
        // needs.
        if (!FolderPrefs.isCallerIdEnabled(this)) {
            callerSetupPending = false
            return
        }

        CallerIdNotifier.ensureChannel(this)

        // POST_NOTIFICATIONS is only a runtime permission from API 33 (TIRAMISU) on, so older
        // devices skip this step.
        val needPostNotif = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !callerSetupAskedNotif &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        if (needPostNotif) {
            callerSetupAskedNotif = true
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQ_NOTIF_CALLER_ID,
            )
            return
        }

        val needAnswer =
            !callerSetupAskedAnswer &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ANSWER_PHONE_CALLS,
                ) != PackageManager.PERMISSION_GRANTED
        if (needAnswer) {
            callerSetupAskedAnswer = true
            requestPermissions(
                arrayOf(Manifest.permission.ANSWER_PHONE_CALLS),
                REQ_ANSWER_PHONE_CALLS,
            )
            return
        }

        if (!callerSetupAskedRole && !CallerIdHelper.isRoleHeld(this)) {
            val intent = CallerIdHelper.createRoleRequestIntent(this)
            if (intent != null) {
                callerSetupAskedRole = true
                requestCallScreeningRole.launch(intent)
                return
            }
            // With no role request intent, the step is still marked as asked so the wizard moves
            // past it instead of stopping here on every pass.
            callerSetupAskedRole = true
        }

        // The positive button opens the account sheet and leaves the wizard pending; Cancel or
        // backing out ends the wizard and refreshes the status.
        if (!callerSetupAskedLogin && FolderPrefs.getApiToken(this).isEmpty()) {
            callerSetupAskedLogin = true
            AlertDialog.Builder(this)
                .setTitle(R.string.caller_id_setup_login_title)
                .setMessage(R.string.caller_id_setup_login_msg)
                .setPositiveButton(R.string.caller_id_api_login) { _, _ ->
                    showAccountSheet()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    callerSetupPending = false
                    refreshCallerIdStatus()
                }
                .setOnCancelListener {
                    callerSetupPending = false
                    refreshCallerIdStatus()
                }
                .show()
            return
        }

        callerSetupPending = false
        refreshCallerIdStatus()
        if (FolderPrefs.getApiToken(this).isNotEmpty() &&
            FolderPrefs.getCallerIdProjectIds(this).isNotEmpty()
        ) {
            syncCallerIdFromServer()
        }
    }


    /**
     * Role request outside the wizard: if the role is already held, only the status is refreshed;
     * if no request intent exists, a toast explains that the role is needed, using the current
     * index count.
     */
    private fun requestCallScreeningRoleIfNeeded() {
        if (CallerIdHelper.isRoleHeld(this)) {
            refreshCallerIdStatus()
            return
        }
        val intent = CallerIdHelper.createRoleRequestIntent(this)
        if (intent != null) {
            requestCallScreeningRole.launch(intent)
        } else {
            toast(getString(R.string.caller_id_status_need_role, PhoneIndex.count(this)))
        }
    }


    private fun rebuildPhoneIndex(showToast: Boolean) {
        // Saves the raw field text; unlike the server sync, it is not normalized here.
        val base = edtApiBaseUrl.text?.toString().orEmpty()
        FolderPrefs.setApiBaseUrl(this, base)
        ioExecutor.execute {
            PhoneIndex.rebuildLocal(this)
            val n = PhoneIndex.rebuild(this)
            runOnUiThread {
                // The rebuild can finish after the activity starts closing, so UI updates are
                // skipped in that case.
                if (!isFinishing) {
                    refreshCallerIdStatus()
                    if (showToast) {
                        toast(getString(R.string.caller_id_rebuilt, n.size))
                    }
                }
            }
        }
    }


    private fun refreshCallerIdStatus() {
        // May be called before the views are bound; the isInitialized check avoids an
        // UninitializedPropertyAccessException from the lateinit fields.
        if (!::txtCallerIdStatus.isInitialized) {
            return
        }
        switchCallerId.isChecked = FolderPrefs.isCallerIdEnabled(this)
        switchCallerIdIncludeLocal.isChecked = FolderPrefs.isCallerIdIncludeLocal(this)

        val loggedIn = FolderPrefs.getApiToken(this).isNotEmpty()
        txtApiLoginStatus.text = if (loggedIn) {
            getString(
                R.string.caller_id_api_logged_in,
                FolderPrefs.getApiUsername(this),
            )
        } else {
            getString(R.string.caller_id_api_not_logged_in)
        }
        btnApiLogout.isEnabled = loggedIn

        val projectCount = FolderPrefs.getCallerIdProjectIds(this).size
        btnCallerIdProjects.text = getString(R.string.caller_id_pick_projects, projectCount)
        txtCallerIdStatus.text = CallerIdHelper.statusLine(this)

        // Role and rebuild buttons need caller ID enabled, server sync also needs a login, project
        // picking needs only a login, and Test is always enabled.
        val enabled = FolderPrefs.isCallerIdEnabled(this)
        btnCallerIdRole.isEnabled = enabled
        btnCallerIdRebuild.isEnabled = enabled
        btnCallerIdTest.isEnabled = true
        btnCallerIdSyncServer.isEnabled = enabled && loggedIn
        btnCallerIdProjects.isEnabled = loggedIn
    }


    /**
     * Runs [action] (e.g. switching caller ID on) and then lets the setup wizard ask for what
     * caller ID still lacks: notifications, answering calls, the screening role and the login. The
     * wizard ends with the number sync from the server once projects are chosen.
     */
    private fun runWhenCallerIdReady(action: () -> Unit) {
        action()
        if (FolderPrefs.isCallerIdEnabled(this) && !callerSetupPending) {
            startCallerSetupWizard()
        }
    }


    /**
     * Where caller ID takes its numbers from: the chosen NetDate projects (picked, then loaded
     * from the server) or the job folders on this phone; the last entry asks for the screening
     * role. From a caller-ID button the setup wizard follows, so permissions are asked for too.
     */
    private fun promptCallerIdMode(fromCallerIdButton: Boolean) {
        val labels = arrayOf(
            getString(R.string.caller_id_pick_projects, FolderPrefs.getCallerIdProjectIds(this).size),
            getString(R.string.caller_id_sync_server),
            getString(R.string.caller_id_include_local),
            getString(R.string.caller_id_grant_role),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.caller_id_title)
            .setItems(labels) { _, which ->
                when (which) {
                    0 -> {
                        FolderPrefs.setCallerIdMode(this, FolderPrefs.CALLER_ID_MODE_SERVER)
                        showCallerIdProjectsDialog()
                    }
                    1 -> {
                        FolderPrefs.setCallerIdMode(this, FolderPrefs.CALLER_ID_MODE_SERVER)
                        syncCallerIdFromServer()
                    }
                    2 -> {
                        FolderPrefs.setCallerIdMode(this, FolderPrefs.CALLER_ID_MODE_PHONE)
                        FolderPrefs.setCallerIdIncludeLocal(this, true)
                        rebuildPhoneIndex(true)
                    }
                    else -> requestCallScreeningRoleIfNeeded()
                }
                if (fromCallerIdButton) runWhenCallerIdReady { refreshCallerIdStatus() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


    /** Set by promptAdminLoginDialog; saveLoginResult calls it once after a successful login. */
    private var adminLoginCallback: ((Boolean) -> Unit)? = null


    /**
     * Asks for the NetDate login; [onResult] gets true once a login was saved. Cancelling the
     * login leaves it uncalled.
     */
    private fun promptAdminLoginDialog(onResult: (Boolean) -> Unit) {
        if (FolderPrefs.getApiToken(this).isNotBlank()) {
            onResult(true)
            return
        }
        adminLoginCallback = onResult
        startLoginFlow()
    }


    /** Shows or hides the advanced caller-ID rows; the button names the next step. */
    private fun showCallerIdAdvanced() {
        val show = sectionCallerAdvanced.visibility != View.VISIBLE
        sectionCallerAdvanced.visibility = if (show) View.VISIBLE else View.GONE
        btnCallerAdvanced.setText(if (show) R.string.caller_id_advanced_hide else R.string.caller_id_advanced)
    }


    /** Stores the ticked projects for caller ID and loads their numbers from the server. */
    private fun confirmCallerIdProjects(projects: List<ApiProject>, checked: BooleanArray) {
        val ids = projects.filterIndexed { i, _ -> checked.getOrElse(i) { false } }.map { it.id }
        FolderPrefs.setCallerIdProjectIds(this, ids)
        refreshCallerIdStatus()
        if (ids.isEmpty()) {
            toast(getString(R.string.caller_id_need_projects))
        } else {
            syncCallerIdFromServer()
        }
    }


    private fun openChangelog() {
        startActivity(Intent(this, ChangelogActivity::class.java))
    }


    /**
     * On first launch (empty stored version) the current version is recorded without a dialog. The
     * dialog appears only when a different version was stored, for example stored "2.1.10" against
     * "2.1.11".
     */
    private fun offerChangelogIfNew() {
        val last = FolderPrefs.getLastChangelogVersion(this)
        val current = "2.1.11"
        if (last.isEmpty()) {
            FolderPrefs.setLastChangelogVersion(this, current)
            return
        }
        if (last == current) {
            return
        }
        showChangelogUpdateDialog(current)
    }


    private fun markChangelogSeen(version: String) {
        FolderPrefs.setLastChangelogVersion(this, version)
    }


    private fun showChangelogUpdateDialog(version: String) {
        // Falls back to the first listed release when none matches the version, and shows nothing
        // if the list is empty.
        val release = AppChangelog.releases(this).find { it.version == version }
            ?: AppChangelog.releases(this).firstOrNull()
            ?: return
        val body = release.highlights.joinToString("\n") { "• $it" }
        // OK, "more" and cancel all mark the release's version as seen, so the prompt is not shown
        // again for that version.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.changelog_update_title, release.version))
            .setMessage(body)
            .setPositiveButton(R.string.changelog_update_ok) { _, _ ->
                markChangelogSeen(release.version)
            }
            .setNeutralButton(R.string.changelog_update_more) { _, _ ->
                markChangelogSeen(release.version)
                openChangelog()
            }
            .setOnCancelListener {
                markChangelogSeen(release.version)
            }
            .show()
    }


    /**
     * Skips the check when no API base URL is stored. Only an UpdateAvailable result leads to a
     * dialog; every other result is ignored.
     */
    private fun checkAppUpdateFromServer() {
        if (FolderPrefs.getApiBaseUrl(this).isBlank()) {
            return
        }
        ioExecutor.execute {
            val result = AppUpdateChecker.checkForUpdate(this)
            if (result is AppUpdateChecker.CheckResult.UpdateAvailable) {
                runOnUiThread {
                    showAppUpdateDialog(result.release)
                }
            }
        }
    }


    private fun showAppUpdateDialog(rel: AppUpdateChecker.RemoteRelease) {
        if (isFinishing) return
        val notes = if (rel.highlights.isNotEmpty()) {
            rel.highlights.joinToString("\n") { "• $it" }
        } else {
            getString(R.string.app_update_message_empty)
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_update_title, rel.versionName))
            .setMessage(notes)
            .setPositiveButton(R.string.app_update_now) { _, _ -> beginAppUpdate(rel) }
            .setNegativeButton(R.string.app_update_later) { _, _ ->
                FolderPrefs.snoozeUpdate(this, rel.versionCode, 24)
            }
            .setCancelable(true)
            .show()
    }


    private fun beginAppUpdate(rel: AppUpdateChecker.RemoteRelease) {
        if (!AppUpdateChecker.canInstallPackages(this)) {
            pendingAppUpdate = rel
            toast(getString(R.string.app_update_install_permission))
            try {
                requestInstallPackages.launch(AppUpdateChecker.installPermissionSettingsIntent(this))
            } catch (_: Exception) {
                pendingAppUpdate = null
                toast(getString(R.string.app_update_install_fail))
            }
            return
        }
        startAppUpdateDownload(rel)
    }


    private fun startAppUpdateDownload(rel: AppUpdateChecker.RemoteRelease) {
        // Download läuft im Dienst, die App bleibt nutzbar
        maybeRequestNotificationPermission()
        toast(getString(R.string.app_update_downloading_bg))
        try {
            AppUpdateDownloadService.start(this, rel)
        } catch (e: Exception) {
            toast(getString(R.string.app_update_download_fail_detail, e.message?.take(120) ?: "start"))
        }
    }



    private fun refreshSettingsBase() {
        val base = FolderPrefs.getBaseUri(this)
        txtSettingsBase.text = base?.let { FolderHelper.displayNameForTree(this, it) }
            ?: getString(R.string.base_not_set)
    }


    private fun handleNotificationOpen(intent: Intent?) {
        val target = intent?.getStringExtra("netdate_open") ?: return
        intent.removeExtra("netdate_open")
        when (target) {
            "termine" -> {
                openTermineFromHub()
            }
            "inbox" -> {
                openInboxFromHub()
            }
            "wochenplanung" -> {
                enterJnwtArea(4)
            }
        }
    }


    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (!uri.scheme.equals("netdate", ignoreCase = true)) return

        if (uri.host.equals("setup", ignoreCase = true)) {
            handleSetupDeepLink(uri)
            return
        }

        if (uri.host.equals("pcsync", ignoreCase = true)) {
            val payload = PcSyncQr.parse(uri.toString())
            if (payload == null) {
                toast(getString(R.string.pc_sync_qr_fail))
                return
            }
            applyPcSyncPayload(payload)
            return
        }

        // netdate://ablage?...&name=...
        if (uri.host != "ablage") return
        // Deep-Links auf Ablage nur mit NetDate-Projekt-Variante
        if (!FolderPrefs.isAppNetDateProjekt(this) || FolderPrefs.isWochenplanungOnly(this)) {
            toast(getString(R.string.hub_deeplink_locked))
            return
        }
        try {
            navArea = 2
            applyAreaChrome()
            val path = uri.path?.trim('/') ?: ""
            // Kalendertag-Deep-Link: /tag, payload=..., groups=... oder clip=1
            if (path == "tag" || uri.getQueryParameter("payload") != null
                || uri.getQueryParameter("groups") != null
                || uri.getQueryParameter("clip") == "1") {
                handleDayDeepLink(uri)
                return
            }
            val q = uri.getQueryParameter("name")?.trim().orEmpty()
            if (q.isEmpty()) return
            val project = uri.getQueryParameter("project")?.trim().orEmpty().ifEmpty { "Projekt" }
            val anschluss = uri.getQueryParameter("anschluss")?.trim().orEmpty()
            val street = uri.getQueryParameter("street")?.trim().orEmpty()
            val createdRaw = uri.getQueryParameter("created")?.trim().orEmpty()
            val phones = parsePhonesParam(uri.getQueryParameter("phones"))
            val contactName = uri.getQueryParameter("contactName")?.trim().orEmpty()
            val meta = FolderHelper.ObjectMeta(
                workName = q,
                project = project,
                anschluss = anschluss,
                streetLabel = street,
                objectCreated = createdRaw,
                phones = phones,
                contactName = contactName
            )

            val base = FolderPrefs.getBaseUri(this) ?: return

            val result = FolderHelper.ensureObjectFolder(this, base, q) ?: return
            // Objekt-Metadaten aus dem Link übernehmen
            val subDir = DocumentFile.fromSingleUri(this, result.first)
            if (subDir != null) {
                FolderHelper.writeObjectMeta(this, subDir, meta.copy(workName = q))
            }
            FolderPrefs.setLastFolderName(this, q)
            FolderPrefs.addRecent(this, q, result.first)
            FolderPrefs.addCreated(this, q, result.first,
                getString(if (result.second) R.string.status_created else R.string.status_exists))
            setActivePhotoTarget(q, result.first)

            toast(getString(if (result.second) R.string.status_created else R.string.status_exists))
            // Deep-Link → direkt zur Kamera
            showHome()
            launchCameraInto(result.first, q)

            // Neuer Ordner -> sofort in lokalen Index übernehmen
            rebuildPhoneIndex(showToast = false)
        } catch (e: Exception) {
            toast(getString(R.string.err_create) + ": " + (e.message ?: ""))
        }
    }


    /** Zugangsdaten aus dem Setup-Deep-Link — öffnet API-Anmeldung vorausgefüllt. */
    private fun handleSetupDeepLink(uri: Uri) {
        val payload = AppSetupQr.parse(uri.toString())
        if (payload == null) {
            toast(getString(R.string.login_qr_fail))
            return
        }
        applySetupPayload(payload)
        toast(getString(R.string.login_qr_ok))
        showApiLoginDialog(payload.baseUrl, payload.username, payload.password)
    }


    private fun maybePromptBiometricLock() {
        if (biometricUnlockedThisProcess) return
        if (!FolderPrefs.isBiometricLock(this)) return
        if (FolderPrefs.getApiToken(this).isBlank()) return
        val mgr = BiometricManager.from(this)
        val can = mgr.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )
        if (can != BiometricManager.BIOMETRIC_SUCCESS) {
            biometricUnlockedThisProcess = true
            return
        }
        val executor = ContextCompat.getMainExecutor(this)
        val prompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                biometricUnlockedThisProcess = true
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                when (errorCode) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_CANCELED,
                    BiometricPrompt.ERROR_LOCKOUT,
                    BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
                    BiometricPrompt.ERROR_TIMEOUT -> finish()
                    else -> biometricUnlockedThisProcess = true
                }
            }

            override fun onAuthenticationFailed() {
                // falscher Versuch — Systemdialog zeigt Retry
            }
        })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(getString(R.string.biometric_subtitle))
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
                .build()
        )
    }


    /** netdate://ablage?clip=1 — Tagesgruppen, bei leerem Ergebnis nach kurzer Wartezeit erneut lesen. */
    private fun handleDayDeepLink(data: Uri) {
        try {
            if (FolderPrefs.getBaseUri(this) == null) {
                toast(getString(R.string.err_create))
                return
            }
            if (data.getQueryParameter("clip") == "1") {
                val groups = parseDayGroups(data)
                if (groups.isNotEmpty()) {
                    applyDayGroups(groups)
                    return
                }
                toast(getString(R.string.err_day_clip_wait))
                window.decorView.postDelayed({
                    val late = parseDayGroups(data)
                    if (late.isEmpty()) {
                        toast(getString(R.string.err_no_day_clip))
                        return@postDelayed
                    }
                    applyDayGroups(late)
                }, 450)
                return
            }
            val groups = parseDayGroups(data)
            if (groups.isEmpty()) {
                toast(getString(R.string.err_no_day))
                return
            }
            applyDayGroups(groups)
        } catch (e: Exception) {
            toast(getString(R.string.err_create) + ": " + (e.message ?: ""))
        }
    }


    private fun applyDayGroups(groups: List<NetDateAppointmentMapper.DayGroup>) {
        val result = DayGroupApplier.apply(this, groups)
        if (result == null) {
            toast(getString(R.string.err_create))
            return
        }
        toast(DayGroupApplier.statusMessage(this, result))
        FolderHelper.invalidateDirCache()
        showHome()
        rebuildPhoneIndex(showToast = false)
    }


    private fun parsePhonesParam(raw: String?): List<String> {
        return raw.orEmpty()
            .split(',', ';', '|')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }


    private fun openNamedChildUnderStamm(folderName: String) {
        val base = FolderPrefs.getBaseUri(this) ?: return
        val baseDoc = DocumentFile.fromTreeUri(this, base) ?: return
        val child = FolderHelper.findChildFolder(baseDoc, folderName)
        if (child == null) {
            openStammRoot()
            return
        }
        showingRecents = false
        explorerStack.clear()
        explorerStack.addLast(baseDoc)
        explorerStack.addLast(child)
        // geöffneten Ordner in die Liste der letzten Ordner aufnehmen
        FolderPrefs.addRecent(this, folderName, child.uri)
        loadExplorerCurrent()
        showExplorerNav(keepStack = true)
    }


    private fun sameDocument(a: Uri, b: Uri): Boolean {
        if (a == b) return true
        return try {
            DocumentsContract.getDocumentId(a) == DocumentsContract.getDocumentId(b)
        } catch (_: Exception) {
            false
        }
    }


    /**
     * Builds the day groups from a deep link. Sources, in order: clipboard JSON ("clip=1"),
     * a JSON "payload" (or "groups") parameter, or a "|"-separated "folders" list with an optional "project".
     */
    private fun parseDayGroups(data: Uri): List<NetDateAppointmentMapper.DayGroup> {
        // A blank or missing prefix parameter falls back to the stored day prefix, so prefix is
        // never empty from the Uri side.
        val prefix = data.getQueryParameter("prefix")?.trim()?.ifEmpty { null }
            ?: FolderPrefs.getDayPrefix(this)
        val day = (data.getQueryParameter("day")?.trim() ?: "").ifEmpty { FolderHelper.todayYymmdd() }

        // With clip=1 the clipboard is the only source: non-JSON or unparsable clipboard text
        // returns an empty list rather than falling through to payload or folders.
        if (data.getQueryParameter("clip") == "1") {
            val clip = readClipboardText()?.trim() ?: ""
            if (clip.isNotEmpty() && (clip.startsWith("{") || clip.startsWith("["))) {
                val parsed = parsePayloadJson(clip, day, prefix)
                if (parsed != null) return parsed
            }
            return emptyList()
        }

        // "groups" carries the groups array alone (or a whole payload object) and is read like "payload".
        val payload = data.getQueryParameter("payload")
            ?: data.getQueryParameter("groups")?.trim()?.let { if (it.startsWith("[")) "{\"groups\":$it}" else it }
        if (!payload.isNullOrBlank()) {
            return parsePayloadJson(payload, day, prefix) ?: emptyList()
        }

        // Example: folders=" A | |B" with no project yields one group "Projekt" with items A and
        // B, since blank segments are trimmed and dropped.
        val project = (data.getQueryParameter("project")?.trim() ?: "").ifEmpty { "Projekt" }
        val folders = (data.getQueryParameter("folders") ?: "")
            .split('|')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (folders.isEmpty()) return emptyList()
        val items = folders.map { FolderHelper.ObjectMeta(it, project) }
        return listOf(NetDateAppointmentMapper.DayGroup(day, prefix, project, items))
    }


    private fun readClipboardText(): String? {
        // Every failure, including a missing service or a coerceToText exception, ends in null.
        try {
            val manager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (manager != null) {
                val clip = manager.primaryClip
                if (clip != null) {
                    if (clip.itemCount < 1) return null
                    // Only the first clip item is read, and coerceToText lets non-text clips such
                    // as URIs still produce a string.
                    val text = clip.getItemAt(0)?.coerceToText(this)
                    if (text != null) return text.toString()
                }
            }
        } catch (e: Exception) {
        }
        return null
    }


    /** Accepts either a "days" array of day objects or a single day with "groups"; null if nothing usable. */
    private fun parsePayloadJson(
        payload: String,
        defaultDay: String,
        defaultPrefix: String
    ): List<NetDateAppointmentMapper.DayGroup>? {
        // Any JSON syntax error is caught and becomes null, which callers treat as no groups.
        return try {
            val obj = JSONObject(payload)
            val prefix = obj.optString("prefix", defaultPrefix).ifEmpty { defaultPrefix }
            val out = ArrayList<NetDateAppointmentMapper.DayGroup>()
            val days = obj.optJSONArray("days")
            // A non-empty "days" array wins outright, and top-level "day" and "groups" are then
            // ignored. An empty or missing array falls through to the single-day form.
            if (days != null && days.length() > 0) {
                for (i in 0 until days.length()) {
                    val dayObj = days.optJSONObject(i) ?: continue
                    val day = dayObj.optString("day", defaultDay).ifEmpty { defaultDay }
                    // Prefix cascades: day object, then payload top level, then the caller's
                    // default; an empty string at any level counts as absent.
                    val dayPrefix = dayObj.optString("prefix", prefix).ifEmpty { prefix }
                    out.addAll(parseGroupsArray(dayObj.optJSONArray("groups"), day, dayPrefix))
                }
                return if (out.isEmpty()) null else out
            }
            val day = obj.optString("day", defaultDay).ifEmpty { defaultDay }
            out.addAll(parseGroupsArray(obj.optJSONArray("groups"), day, prefix))
            if (out.isEmpty()) null else out
        } catch (e: Exception) {
            null
        }
    }


    private fun parseGroupsArray(
        arr: JSONArray?,
        day: String,
        prefix: String
    ): List<NetDateAppointmentMapper.DayGroup> {
        if (arr == null) return emptyList()
        val out = ArrayList<NetDateAppointmentMapper.DayGroup>()
        for (i in 0 until arr.length()) {
            val group = arr.optJSONObject(i) ?: continue
            // The "Projekt" default applies only when the key is missing, so an explicit empty
            // string stays empty here.
            val project = group.optString("project", "Projekt")
            val items = ArrayList<FolderHelper.ObjectMeta>()
            val itemsArr = group.optJSONArray("items")
            if (itemsArr != null && itemsArr.length() > 0) {
                for (j in 0 until itemsArr.length()) {
                    val itemObj = itemsArr.optJSONObject(j) ?: continue
                    val workName = itemObj.optString("workName").trim()
                    // Items without a non-blank workName are skipped before ObjectMeta.fromJson
                    // ever sees them.
                    if (workName.isEmpty()) continue
                    val meta = FolderHelper.ObjectMeta.fromJson(itemObj)
                    // Rebuilds the parsed meta with the trimmed workName and the group's project,
                    // keeping meta's own project only when the group project is blank.
                    items.add(meta.copy(workName, project.ifBlank { meta.project }))
                }
            } else {
                // Fallback: plain list of folder names
                val folders = group.optJSONArray("folders") ?: JSONArray()
                for (j in 0 until folders.length()) {
                    val name = folders.optString(j).trim()
                    if (name.isNotEmpty()) {
                        items.add(FolderHelper.ObjectMeta(name, project))
                    }
                }
            }
            // Groups that end up with no items are left out, so a payload made only of empty
            // groups makes parsePayloadJson return null.
            if (items.isNotEmpty()) {
                out.add(NetDateAppointmentMapper.DayGroup(day, prefix, project, items))
            }
        }
        return out
    }


    internal fun isImage(row: ExplorerRow): Boolean {
        // The row's own mime wins, and the content resolver is asked only when it is null and a
        // uri exists. Comparison is case-insensitive.
        val mime = (row.mime ?: row.uri?.let { contentResolver.getType(it) })?.lowercase(Locale.ROOT)
        if ((mime ?: "").startsWith("image/")) return true
        val name = row.title.lowercase(Locale.ROOT)
        return name.endsWith(".jpg") ||
            name.endsWith(".jpeg") ||
            name.endsWith(".png") ||
            name.endsWith(".webp") ||
            name.endsWith(".gif") ||
            name.endsWith(".heic") ||
            name.endsWith(".heif")
    }


    private fun openExplorerGallery(row: ExplorerRow) {
        // Because rows without a uri are filtered out here, images and uris have the same length
        // and indices line up for the viewer.
        val images = explorerEntries.filter { !it.isDirectory && it.uri != null && isImage(it) }
        val uris = images.mapNotNull { it.uri }
        // With no images in the listing, the tapped row is handed to an external app instead, and
        // nothing happens if it has no uri.
        if (uris.isEmpty()) {
            val uri = row.uri
            if (uri != null) openExternal(uri, row.mime)
            return
        }
        // If the tapped row is not among the images (indexOfFirst gives -1), the viewer starts at
        // the first image.
        val start = images.indexOfFirst { it.uri == row.uri }.coerceAtLeast(0)
        PhotoViewerActivity.open(this, uris, images.map { it.title }, start)
    }


    private fun openExternal(uri: Uri, mime: String?) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, mime ?: "*/*")
            // Lets the chosen app read a content uri it would otherwise have no permission for.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, null))
        } catch (e: Exception) {
            toast(getString(de.valrenia.montageablage.R.string.err_browse_open))
        }
    }


    /**
     * Integer division truncates: 1536 gives "1 KB", 1048575 gives "1023 KB", 5 MB plus a bit
     * gives "5 MB".
     */
    private fun formatSize(bytes: Long): String {
        if (bytes < 1024L) return "$bytes B"
        if (bytes < 1048576L) return "${bytes / 1024L} KB"
        return "${bytes / 1048576L} MB"
    }


    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }


    /**
     * Maps each TermineListItem variant to its own view type and binder, so recycled views are
     * matched per kind.
     */
    private inner class AppointmentAdapter(private val data: List<TermineListItem>) : BaseAdapter() {
        private var typeAppt = 0
        private val typeAbs = 1
        private val typeHol = 2
        private val typeCoEv = 3

        override fun getCount(): Int = data.size

        override fun getItem(position: Int): TermineListItem = data[position]

        // Non-appointment rows get negative ids in separate ranges so they never collide.
        override fun getItemId(position: Int): Long = when (val item = data[position]) {
            is TermineListItem.Appt -> item.appointment.id.toLong()
            is TermineListItem.Abs -> -item.absence.id.toLong()
            is TermineListItem.Hol -> -((item.holiday.date.hashCode().toLong() and 0x7fffffffL) + 1000000L)
            is TermineListItem.CoEv -> -(item.event.id + 2000000L)
        }

        override fun getItemViewType(position: Int): Int = when (data[position]) {
            is TermineListItem.Appt -> typeAppt
            is TermineListItem.Abs -> typeAbs
            is TermineListItem.Hol -> typeHol
            is TermineListItem.CoEv -> typeCoEv
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            when (val item = data[position]) {
                is TermineListItem.Appt -> bindAppointmentView(item.appointment, convertView, parent)
                is TermineListItem.Abs -> bindAbsenceView(item.absence, convertView, parent)
                is TermineListItem.Hol -> bindHolidayView(item.holiday, convertView, parent)
                is TermineListItem.CoEv -> bindCompanyEventView(item.event, convertView, parent)
            }

        private fun bindCompanyEventView(
            event: NetDateAbsenceMapper.CompanyEvent,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // Reuse only views inflated from the absence tile layout
            val view = convertView?.takeIf {
                it.findViewById<View>(de.valrenia.montageablage.R.id.absenceTileCard) != null
            } ?: LayoutInflater.from(this@MainActivity)
                .inflate(de.valrenia.montageablage.R.layout.item_absence_tile, parent, false)

            val accent = ContextCompat.getColor(this@MainActivity, de.valrenia.montageablage.R.color.nd_company)
            val density = this@MainActivity.resources.displayMetrics.density
            val card = view.findViewById<MaterialCardView>(de.valrenia.montageablage.R.id.absenceTileCard)
            val shell = view.findViewById<View>(de.valrenia.montageablage.R.id.absenceTileShell)
            AppointmentTileStyle.applyCardChrome(
                card,
                shell,
                accent,
                ContextCompat.getColor(this@MainActivity, de.valrenia.montageablage.R.color.nd_card),
                ContextCompat.getColor(this@MainActivity, de.valrenia.montageablage.R.color.nd_border),
                density,
                true
            )
            // The strip gets the same company accent as the card chrome and the chip.
            view.findViewById<View>(de.valrenia.montageablage.R.id.absenceAccentStrip).setBackgroundColor(accent)

            val kind = view.findViewById<TextView>(de.valrenia.montageablage.R.id.txtAbsenceKind)
            kind.text = this@MainActivity.getString(de.valrenia.montageablage.R.string.company_event_chip)
            kind.setTextColor(accent)
            kind.background = AppointmentTileStyle.chipBackground(accent, density)

            view.findViewById<TextView>(de.valrenia.montageablage.R.id.txtAbsenceTitle).text = event.title

            val dates = StringBuilder()
            dates.append(event.dateLabelDe())
            val time = event.timeLabel()
            if (time.isNotEmpty()) {
                // The middle dot joins date and time only when a time label exists, e.g. "date ·
                // time"; otherwise just the date.
                dates.append(" \u00b7 ").append(time)
            }
            view.findViewById<TextView>(de.valrenia.montageablage.R.id.txtAbsenceDates).text = dates.toString()

            val note = view.findViewById<TextView>(de.valrenia.montageablage.R.id.txtAbsenceNote)
            // Set to visible explicitly because a recycled tile may still carry the visibility set
            // by another binder.
            note.visibility = View.VISIBLE
            note.text = event.audienceLabel()

            val badge = view.findViewById<TextView>(de.valrenia.montageablage.R.id.txtAbsenceBadge)
            badge.text = this@MainActivity.getString(de.valrenia.montageablage.R.string.company_event_badge_pinned)
            // mutate() gives this tile its own drawable state, so the tint does not spread to
            // other views sharing the badge drawable.
            badge.background = ContextCompat.getDrawable(this@MainActivity, de.valrenia.montageablage.R.drawable.bg_badge_pill)
                ?.mutate()
                ?.apply { setTint(accent) }
            return view
        }

        /**
         * ListView keeps a separate recycling pool for each view type, so getItemViewType must
         * return values from 0 to 3. The binders still check what convertView contains before
         * reusing it.
         */
        override fun getViewTypeCount(): Int = 4

        private fun bindAbsenceView(
            absence: NetDateAbsenceMapper.Absence,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // A recycled row is reused only when it contains absenceTileCard. A row inflated from
            // the appointment layout lacks that view and falls through to a fresh inflate, so the
            // findViewById calls below never hit a missing id.
            val view = if (convertView?.findViewById<View>(R.id.absenceTileCard) != null) {
                convertView
            } else {
                LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_absence_tile, parent, false)
            }
            // Team absences get the warning colour and all others the accent colour. This single
            // value drives the chrome, the strip, the chip text and outline, and the badge tint.
            val accentColor = ContextCompat.getColor(
                this@MainActivity,
                if (absence.isTeamAbsence()) R.color.nd_warn else R.color.nd_accent
            )
            val density = resources.displayMetrics.density
            // The last argument is always true here, whereas appointment tiles pass !appt.isDone.
            AppointmentTileStyle.applyCardChrome(
                view.findViewById(R.id.absenceTileCard),
                view.findViewById(R.id.absenceTileShell),
                accentColor,
                ContextCompat.getColor(this@MainActivity, R.color.nd_card),
                ContextCompat.getColor(this@MainActivity, R.color.nd_border),
                density,
                true
            )
            view.findViewById<View>(R.id.absenceAccentStrip).setBackgroundColor(accentColor)
            view.findViewById<TextView>(R.id.txtAbsenceKind).apply {
                // The team check runs first, so an absence that is both a team absence and the
                // user's own gets the team chip label.
                text = when {
                    absence.isTeamAbsence() -> getString(R.string.absence_chip_team)
                    absence.isOwn -> absenceOwnKindLabel(absence)
                    else -> getString(R.string.absence_chip_user)
                }
                setTextColor(accentColor)
                background = AppointmentTileStyle.chipBackground(accentColor, density)
            }
            view.findViewById<TextView>(R.id.txtAbsenceTitle).text = absence.label
            view.findViewById<TextView>(R.id.txtAbsenceDates).text = absence.dateRangeLabelDe()
            // Visibility is set in both branches because a recycled row may still show a previous
            // absence's note.
            view.findViewById<TextView>(R.id.txtAbsenceNote).apply {
                if (!absence.note.isNullOrBlank()) {
                    visibility = View.VISIBLE
                    text = absence.note
                } else {
                    visibility = View.GONE
                }
            }
            view.findViewById<TextView>(R.id.txtAbsenceBadge).apply {
                text = getString(R.string.absence_badge)
                // mutate() gives this view its own drawable state, so setTint does not recolour
                // the shared badge drawable used by other rows.
                background = ContextCompat.getDrawable(this@MainActivity, R.drawable.bg_badge_pill)
                    ?.mutate()
                    ?.also { it.setTint(accentColor) }
            }
            return view
        }

        private fun bindHolidayView(
            holiday: NetDateAbsenceMapper.Holiday,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // Holidays use the same layout as absences, so recycled absence and holiday rows are
            // interchangeable.
            val view = if (convertView?.findViewById<View>(R.id.absenceTileCard) != null) {
                convertView
            } else {
                LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_absence_tile, parent, false)
            }
            val accentColor = ContextCompat.getColor(this@MainActivity, R.color.nd_photo)
            val density = resources.displayMetrics.density
            AppointmentTileStyle.applyCardChrome(
                view.findViewById(R.id.absenceTileCard),
                view.findViewById(R.id.absenceTileShell),
                accentColor,
                ContextCompat.getColor(this@MainActivity, R.color.nd_card),
                ContextCompat.getColor(this@MainActivity, R.color.nd_border),
                density,
                true
            )
            view.findViewById<View>(R.id.absenceAccentStrip).setBackgroundColor(accentColor)
            view.findViewById<TextView>(R.id.txtAbsenceKind).apply {
                text = getString(R.string.holiday_chip)
                setTextColor(accentColor)
                background = AppointmentTileStyle.chipBackground(accentColor, density)
            }
            view.findViewById<TextView>(R.id.txtAbsenceTitle).text = holiday.name
            view.findViewById<TextView>(R.id.txtAbsenceDates).text = holiday.dateLabelDe()
            // Unlike absences, the note line is always visible and always overwritten with the
            // federal or regional scope text, so no stale note survives recycling.
            view.findViewById<TextView>(R.id.txtAbsenceNote).apply {
                visibility = View.VISIBLE
                text = getString(
                    if (holiday.isFederal()) R.string.holiday_scope_federal
                    else R.string.holiday_scope_regional
                )
            }
            view.findViewById<TextView>(R.id.txtAbsenceBadge).apply {
                text = getString(R.string.holiday_badge)
                background = ContextCompat.getDrawable(this@MainActivity, R.drawable.bg_badge_pill)
                    ?.mutate()
                    ?.also { it.setTint(accentColor) }
            }
            return view
        }

        private fun bindAppointmentView(
            appt: NetDateAppointmentMapper.Appointment,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // The same reuse check applies, this time against the appointment layout's card id.
            val view = if (convertView?.findViewById<View>(R.id.apptTileCard) != null) {
                convertView
            } else {
                LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_appointment_tile, parent, false)
            }
            val isToday = appointmentsSubPanel == 0
            val isFuture = appointmentsSubPanel == 1
            val isHistory = appointmentsSubPanel == 5
            val isLiveTab = appointmentsSubPanel == 3
            // Stored extras are looked up only when the sub-panel is 0. On other panels this is
            // null, and every fallback below uses only the appointment's own fields.
            val todayZusatz = if (isToday) TodayZusatzdatenStore.findForAppointment(this@MainActivity, appt) else null
            // Only the appointment whose id matches nextTodayAppointmentId, and only while it is
            // not done, gets the countdown hint and the warning-coloured chip outlines.
            val isNextToday = isToday && !appt.isDone && appt.id == nextTodayAppointmentId()
            val isLive = isLiveTab || NetDateAppointmentMapper.isLiveNowAppointment(appt)
            val timeLabel = formatAppointmentStartTime(appt)
            // Falls back to the stored extra data when the appointment has no connection area; "-" counts as empty
            val anschlussGebiet = appt.anschlussOrEmpty().ifBlank {
                todayZusatz?.optString("anschlussgebiet", "")?.trim().orEmpty().let { if (it == "-") "" else it }
            }
            // The appointment's projectColor is parsed as hex, and the accent colour is passed as
            // the fallback value.
            val accentColor = AppointmentTileStyle.parseHexColor(
                appt.projectColor,
                ContextCompat.getColor(this@MainActivity, R.color.nd_accent)
            )
            // The colour is derived from the area text, with the photo colour passed as the
            // fallback.
            val anschlussColor = AppointmentTileStyle.colorForAnschluss(
                anschlussGebiet,
                ContextCompat.getColor(this@MainActivity, R.color.nd_photo)
            )
            val mutedColor = ContextCompat.getColor(this@MainActivity, R.color.nd_muted)
            val cardColor = ContextCompat.getColor(this@MainActivity, R.color.nd_card)
            val borderColor = ContextCompat.getColor(this@MainActivity, R.color.nd_border)
            val textColor = ContextCompat.getColor(this@MainActivity, R.color.nd_text)
            val density = resources.displayMetrics.density
            // Done appointments pass false as the last argument, so their chrome differs from that
            // of open tiles.
            AppointmentTileStyle.applyCardChrome(
                view.findViewById(R.id.apptTileCard),
                view.findViewById(R.id.apptTileShell),
                accentColor,
                cardColor,
                borderColor,
                density,
                !appt.isDone
            )
            // The top strip uses the area colour only when an area is known; the bottom strip
            // always shows the project accent.
            val stripTop = if (anschlussGebiet.isNotEmpty()) anschlussColor else accentColor
            view.findViewById<View>(R.id.apptAccentStripTop).setBackgroundColor(stripTop)
            view.findViewById<View>(R.id.apptAccentStripBottom).setBackgroundColor(accentColor)
            val txtDate = view.findViewById<TextView>(R.id.txtApptDate)
            val txtTimeTile = view.findViewById<TextView>(R.id.txtApptTime)
            val txtStartHint = view.findViewById<TextView>(R.id.txtApptStartHint)
            val dzStroke = if (isNextToday) {
                ContextCompat.getColor(this@MainActivity, R.color.nd_warn)
            } else {
                accentColor
            }
            txtDate.background = AppointmentTileStyle.chipBackground(dzStroke, density)
            txtTimeTile.background = AppointmentTileStyle.chipBackground(dzStroke, density)
            txtDate.text = appt.dateLabelDe()
            txtDate.setTextColor(
                AppointmentTileStyle.readableLabelColor(accentColor, textColor)
            )
            // On live tiles the mapper's own timeLabel() takes precedence. If it is blank, the
            // formatted start time is used, as on all other tiles.
            txtTimeTile.text = if (isLive) appt.timeLabel().ifBlank { timeLabel } else timeLabel
            txtTimeTile.setTextColor(
                AppointmentTileStyle.readableLabelColor(accentColor, textColor)
            )
            if (isNextToday) {
                txtStartHint.visibility = View.VISIBLE
                txtStartHint.text = formatAppointmentCountdown(appt)
                val startMs = appointmentStartMillis(appt)
                // Highlighted when the start is at most 30 minutes away
                val nearStart = startMs != null &&
                    startMs - System.currentTimeMillis() in 1..1_800_000L
                // Example: a start 20 minutes ahead gives 1_200_000 ms, which is inside the range,
                // so the hint turns to the warning colour. A start that has already passed gives 0
                // or less, and a null start also stays muted.
                txtStartHint.setTextColor(
                    ContextCompat.getColor(
                        this@MainActivity,
                        if (nearStart) R.color.nd_warn else R.color.nd_muted
                    )
                )
                // This runs after the readable colours are set above, so the warning colour
                // overrides them. Because those colours are reset on every bind, a recycled row
                // does not keep a stale warning colour.
                if (nearStart) {
                    txtDate.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nd_warn))
                    txtTimeTile.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nd_warn))
                }
            } else {
                txtStartHint.visibility = View.GONE
            }
            view.findViewById<TextView>(R.id.txtApptTitle).text = appt.displayTitle
            // A stored project_name is preferred. A blank value, or a null todayZusatz on other
            // panels, falls back to appt.projectName.
            val projectDisplay = todayZusatz?.optString("project_name", "")?.trim()
                ?.ifBlank { appt.projectName.trim() }
                ?: appt.projectName.trim()
            // The literal "Projekt", in any letter case, is treated as having no project, so the
            // tile shows "–" in the muted colour.
            val projectForUi = if (projectDisplay.equals("Projekt", ignoreCase = true)) {
                ""
            } else {
                projectDisplay
            }
            val projectTextColor = AppointmentTileStyle.readableLabelColor(
                accentColor,
                textColor
            )
            val anschlussTextColor = AppointmentTileStyle.readableLabelColor(
                anschlussColor,
                textColor
            )
            view.findViewById<TextView>(R.id.txtApptProject).text =
                AppointmentTileStyle.labeledDotValue(
                    "Projekt:",
                    projectForUi.ifBlank { "–" },
                    if (projectForUi.isNotEmpty()) projectTextColor else mutedColor,
                    mutedColor
                )
            view.findViewById<TextView>(R.id.txtApptAnschluss).text =
                AppointmentTileStyle.labeledDotValue(
                    "Anschlussgebiet:",
                    anschlussGebiet.ifBlank { "–" },
                    if (anschlussGebiet.isNotEmpty()) anschlussTextColor else mutedColor,
                    mutedColor
                )
            // The helper may return null or blank. The row is then hidden and its text cleared so
            // a recycled row shows nothing stale.
            val wegeLabel = WeGeDisplayHelper.fromAppointment(appt, todayZusatz)
            view.findViewById<TextView>(R.id.txtApptWeGe).apply {
                if (!wegeLabel.isNullOrBlank()) {
                    visibility = View.VISIBLE
                    text = AppointmentTileStyle.labeledDotValue(
                        "WE/GE:",
                        wegeLabel,
                        textColor,
                        mutedColor
                    )
                } else {
                    visibility = View.GONE
                    text = ""
                }
            }
            // The parts are the team name, the live members (only on live tiles) and the address,
            // unless the address equals the title ignoring case. They are joined with " · ", so
            // team "A" plus address "B" gives "A · B", and an empty result hides the row.
            val meta = buildList {
                if (!appt.teamName.isNullOrBlank()) add(appt.teamName)
                if (isLive) {
                    val live = NetDateAppointmentMapper.liveMembersLabel(appt)
                    if (!live.isNullOrBlank()) add(live)
                }
                if (!appt.address.isNullOrBlank() && !appt.address.equals(appt.displayTitle, true)) {
                    add(appt.address)
                }
            }.joinToString(" · ")
            view.findViewById<TextView>(R.id.txtApptMeta).apply {
                if (meta.isNotEmpty()) {
                    visibility = View.VISIBLE
                    text = meta
                } else {
                    visibility = View.GONE
                }
            }
            // The legend dots reuse the same colours as the project and area lines, so they fall
            // back to muted exactly when those values are empty.
            view.findViewById<TextView>(R.id.txtLegendProject).text =
                AppointmentTileStyle.legendDotLabel("P", projectTextColor)
            view.findViewById<TextView>(R.id.txtLegendAnschluss).text =
                AppointmentTileStyle.legendDotLabel(
                    "A",
                    if (anschlussGebiet.isNotEmpty()) anschlussTextColor else mutedColor
                )
            // The listener is cleared when the chip is hidden so a recycled row never keeps a
            // click handler bound to a previous appointment.
            view.findViewById<TextView>(R.id.txtApptZusatzChip).apply {
                visibility = if (isToday || isFuture) View.VISIBLE else View.GONE
                if (visibility == View.VISIBLE) {
                    setOnClickListener { openZusatzdatenForAppointmentTile(appt) }
                } else {
                    setOnClickListener(null)
                }
            }
            view.findViewById<TextView>(R.id.txtApptNavChip).apply {
                // The navigation chip needs both an allowed sub-panel and appt.hasMapNavigation();
                // either condition alone hides it.
                visibility = if ((isToday || isFuture || isHistory) && appt.hasMapNavigation()) View.VISIBLE else View.GONE
                if (visibility == View.VISIBLE) {
                    setOnClickListener { openAppointmentNavigation(appt) }
                } else {
                    setOnClickListener(null)
                }
            }
            view.findViewById<TextView>(R.id.txtApptBadge).apply {
                // Live is checked before done, so a live appointment that is also done shows the
                // live badge. Text and colour follow the same order and therefore always match.
                val badgeColor = ContextCompat.getColor(
                    this@MainActivity,
                    when {
                        isLive -> R.color.nd_ok
                        appt.isDone -> R.color.nd_muted
                        else -> R.color.nd_warn
                    }
                )
                text = getString(
                    when {
                        isLive -> R.string.appt_badge_live
                        appt.isDone -> R.string.appt_badge_done
                        else -> R.string.appt_badge_open
                    }
                )
                background = ContextCompat.getDrawable(this@MainActivity, R.drawable.bg_badge_pill)
                    ?.mutate()
                    ?.also { it.setTint(badgeColor) }
            }
            // The listener is replaced on every bind so the menu opens for the appointment this
            // recycled row currently shows.
            view.findViewById<ImageButton>(R.id.btnApptMore).setOnClickListener {
                showAppointmentMenu(appt)
            }
            return view
        }
    }


    /**
     * A null uri always shows an icon instead of a thumbnail, and isActive wins over the other
     * flags when choosing that icon.
     */
    data class ExplorerRow(
        val title: String,
        val subtitle: String,
        val uri: Uri?,
        val isDirectory: Boolean,
        val mime: String?,
        val isRecentShortcut: Boolean = false,
        val isActive: Boolean = false
    )


    data class ApptFilterOption(val id: Int, val label: String)


    private data class DueInfo(val days: Int?, val label: String, val color: Int)


    private inner class ExplorerAdapter(private val data: List<ExplorerRow>) : BaseAdapter() {
        override fun getCount(): Int = data.size
        override fun getItem(position: Int): ExplorerRow = data[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Views are recycled, so each branch below must set visibility, text and image
            // explicitly, or a reused cell keeps another row's state.
            val v = convertView ?: LayoutInflater.from(this@MainActivity)
                .inflate(R.layout.item_gallery_cell, parent, false)
            val row = data[position]
            val img = v.findViewById<ImageView>(R.id.imgGalleryThumb)
            val icon = v.findViewById<TextView>(R.id.txtGalleryIcon)
            v.findViewById<TextView>(R.id.txtGalleryName).text = row.title
            v.findViewById<TextView>(R.id.txtGalleryMeta).text = row.subtitle

            // Thumbnails are loaded only for real image files; directories and recent shortcuts
            // fall through to the emoji icon even if their uri points to an image.
            if (!row.isDirectory && !row.isRecentShortcut && row.uri != null && isImage(row)) {
                icon.visibility = View.GONE
                img.visibility = View.VISIBLE
                ThumbLoader.load(this@MainActivity, img, row.uri)
            } else {
                // The drawable and the tag are both cleared before hiding the view, so a reused
                // cell keeps no image state from the row it showed before.
                img.setImageDrawable(null)
                img.tag = null
                img.visibility = View.GONE
                icon.visibility = View.VISIBLE
                icon.text = when {
                    row.isActive -> "📷"
                    row.isRecentShortcut -> "🕒"
                    row.isDirectory -> "📁"
                    else -> "📄"
                }
            }
            // Inactive rows set 0 rather than leaving the colour alone, which removes a highlight
            // left by a recycled active row.
            v.setBackgroundColor(if (row.isActive) 0x332563EB else 0)
            return v
        }
    }


    private inner class HomeJobAdapter(private val data: List<JobItem>) : BaseAdapter() {
        override fun getCount(): Int = data.size
        override fun getItem(position: Int): JobItem = data[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: LayoutInflater.from(this@MainActivity)
                .inflate(R.layout.item_home_job, parent, false)
            val job = data[position]
            v.findViewById<TextView>(R.id.txtJobTitle).text = job.title

            // Extra data found for the job feeds the project and connection-area lines; empty
            // results fall back to the unknown labels.
            val zd = TodayZusatzdatenStore.findForJob(this@MainActivity, job)
            val project = JobDisplayHelper.projectName(job, zd)
            val anschluss = JobDisplayHelper.anschlussgebiet(job, zd)

            val projectView = v.findViewById<TextView>(R.id.txtJobProject)
            projectView.text = if (project.isNotEmpty()) {
                JobDisplayHelper.labeledLine("Projekt:", project)
            } else {
                getString(R.string.label_project_unknown)
            }

            val anschlussView = v.findViewById<TextView>(R.id.txtJobAnschluss)
            if (anschluss.isNotEmpty()) {
                anschlussView.visibility = View.VISIBLE
                anschlussView.text = JobDisplayHelper.labeledLine("Anschlussgebiet:", anschluss)
            } else {
                // The view is made visible in both branches, so a cell whose last row had a value
                // still shows the unknown label here.
                anschlussView.visibility = View.VISIBLE
                anschlussView.text = getString(R.string.label_anschluss_unknown)
            }

            val status = if (job.needsPhotos) {
                getString(R.string.home_status_open)
            } else {
                getString(R.string.home_photos_count, job.photoCount)
            }

            val day = when {
                // Jobs without a parent day folder are labelled as archive first, before the ready
                // check runs.
                job.parentDayFolder.isNullOrBlank() -> "Archiv"
                !job.needsPhotos -> getString(R.string.home_status_ready)
                else -> null
            }

            // The home list and the calendar list keep separate cloud status maps
            val list = if (data === homeJobs) homeCloudStatusByUri else calendarCloudStatusByUri
            // Example: total 5 and synced 0 gives the open text, synced 5 gives in-cloud, synced 2
            // gives the partial text with 2 and 5.
            val cloudStatus = list[job.uri.toString()]
            val cloudText = when {
                cloudStatus == null || cloudStatus.total <= 0 -> null
                cloudStatus.synced <= 0 -> getString(R.string.cloud_status_open)
                cloudStatus.synced >= cloudStatus.total -> getString(R.string.cloud_status_in_cloud)
                else -> getString(R.string.cloud_status_partial, cloudStatus.synced, cloudStatus.total)
            }

            // Null parts are dropped, so a job that still needs photos and has no cloud status
            // shows only the open status, with no stray separator.
            v.findViewById<TextView>(R.id.txtJobMeta).text =
                listOfNotNull(status, day, cloudText).joinToString(" · ")

            val badge = v.findViewById<TextView>(R.id.txtJobBadge)
            // The cloud badge replaces the photo-count badge only when the job needs no more
            // photos and a nonzero total is known.
            if (cloudStatus != null && cloudStatus.total > 0 && !job.needsPhotos) {
                badge.text = when {
                    // With synced 3 of total 4 this shows "3/4" on the warning colour; only a full
                    // sync gets the accent colour.
                    cloudStatus.synced >= cloudStatus.total -> "☁"
                    cloudStatus.synced <= 0 -> "↑"
                    else -> "${cloudStatus.synced}/${cloudStatus.total}"
                }
                badge.setBackgroundColor(
                    ContextCompat.getColor(
                        this@MainActivity,
                        when {
                            cloudStatus.synced >= cloudStatus.total -> R.color.nd_accent
                            else -> R.color.nd_warn
                        }
                    )
                )
            } else {
                // A job with no parent day folder that needs no photos takes the accent colour,
                // while one in a day folder takes the photo colour.
                badge.text = if (job.needsPhotos) "!" else job.photoCount.toString()
                badge.setBackgroundColor(
                    ContextCompat.getColor(
                        this@MainActivity,
                        when {
                            job.needsPhotos -> R.color.nd_warn
                            !job.parentDayFolder.isNullOrBlank() -> R.color.nd_photo
                            else -> R.color.nd_accent
                        }
                    )
                )
            }

            // Written on every bind so a recycled view loses the highlight of a job that needed
            // photos.
            v.setBackgroundColor(if (job.needsPhotos) 0x22D97706 else 0x00000000)

            val thumb = v.findViewById<ImageView>(R.id.imgJobThumb)
            val thumbFallback = v.findViewById<TextView>(R.id.txtJobThumbFallback)
            // No thumbnail is loaded for jobs; the image is cleared and the text fallback is
            // always shown.
            thumb.setImageDrawable(null)
            thumbFallback.visibility = View.VISIBLE
            thumbFallback.text = if (job.needsPhotos) "!" else "📷"

            // The listener is replaced on each bind, so a recycled row opens the menu for its
            // current job, not for the one it showed before.
            v.findViewById<ImageButton>(R.id.btnJobMore).setOnClickListener {
                showHomeJobMenu(job)
            }

            return v
        }
    }


    private inner class SearchHitAdapter(private val data: List<ArchiveHit>) : BaseAdapter() {
        override fun getCount(): Int = data.size
        override fun getItem(position: Int): ArchiveHit = data[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: LayoutInflater.from(this@MainActivity)
                .inflate(R.layout.item_archive_hit, parent, false)
            val hit = data[position]
            v.findViewById<TextView>(R.id.txtHitAddress).text = hit.addressLabel
            v.findViewById<TextView>(R.id.txtHitMeta).text = hit.pathLabel
            v.findViewById<TextView>(R.id.txtHitLeaf).text = hit.leafName
            // Cleared on each bind because this adapter never loads a thumbnail, so a reused view
            // would otherwise keep an older image.
            v.findViewById<ImageView>(R.id.imgHitThumb).setImageDrawable(null)
            return v
        }
    }

}
