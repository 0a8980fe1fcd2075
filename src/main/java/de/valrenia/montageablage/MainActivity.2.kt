/*
 * Declares the state of the app's main activity: view references bound after construction
 * (lateinit), integer ids from the companion object that record which section, panel and tab is
 * current, cached lists for appointments, inbox, vehicles, equipment and inventory, and
 * per-feature counters. Two self-rescheduling runnables on main-thread Handlers keep polling only
 * while their screen stays open: one rescans nearby PCs every 4.5 s, the other refreshes the
 * appointment countdown or live view. Background work goes through one single-thread executor, so
 * submitted tasks run strictly one after another. The activity-result launchers are registered as
 * property initializers, and each passes its result to a helper that takes this activity.
 */
package de.valrenia.montageablage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Most view fields are lateinit, so reading one before it is assigned throws
 * UninitializedPropertyAccessException; the countdown runnable checks
 * ::appointmentAdapter.isInitialized for this reason before touching the adapter.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The companion is private, so these const values are visible only inside this class; as
     * compile-time constants they are inlined wherever they are read.
     */
    private companion object {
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
        const val REQ_ANSWER_CALLS = 9922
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
    }

    // —— Hub ——
    private lateinit var hubLoggedOutGate: View
    private lateinit var hubLoggedInContent: SwipeRefreshLayout
    private lateinit var hubTileProjekt: View
    private lateinit var hubTileJnwt: View
    private lateinit var hubTileProjektIconBg: View
    private lateinit var imgHubTileProjekt: ImageView
    private lateinit var txtHubTileProjekt: TextView
    private lateinit var txtHubTileProjektHint: TextView
    private lateinit var hubTileWp: View
    private lateinit var hubProjektLockedBox: View
    private lateinit var txtHubProjektLocked: TextView
    private var hubProjektLockedExpanded = false
    private var projektTourStep = 0
    private var projektTourVisible = false
    private lateinit var txtHubSyncStatus: TextView
    private lateinit var txtHubWpBanner: TextView
    private lateinit var txtAppVersion: TextView

    // —— Ablage ——
    private lateinit var tabAblage: TabLayout
    private lateinit var swipeHome: SwipeRefreshLayout

    // —— Liste ——
    private lateinit var listHome: ListView
    private lateinit var txtHomeEmpty: TextView
    private lateinit var boxHomeEmpty: View
    private lateinit var btnHomeEmptyAction: MaterialButton
    private lateinit var txtHomeArchiveHint: TextView
    private lateinit var btnHomeMore: ImageButton
    private lateinit var txtHomeProgress: TextView
    private lateinit var panelHome: View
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
    private lateinit var apptCalendarBox: View
    private lateinit var txtApptSubtitle: TextView
    private lateinit var apptFilterRow: View
    private lateinit var spinnerApptFilterProject: Spinner
    private lateinit var spinnerApptFilterTeam: Spinner
    private var apptFilterSpinnersReady = false
    private var apptTabsRebuilding = false
    private lateinit var txtApptStatus: TextView
    private lateinit var listAppointments: ListView
    private lateinit var boxApptEmpty: View
    private lateinit var btnApptEmptyAction: MaterialButton
    private lateinit var txtApptEmpty: TextView
    private var appointmentsSubPanel = 0
    private var appointmentRefreshGen = 0
    private var appointmentPastLoaded = false
    private var appointmentPastLoading = false
    private var appointmentPastLoadGen = 0
    /**
     * These collections are val, so each list object stays the same for the life of the activity
     * and only its contents change; an adapter built over one of them keeps seeing current data
     * after clear and addAll.
     */
    private val termineListItems = mutableListOf<TermineListItem>()
    private val absenceAllCached = mutableListOf<NetDateAbsenceMapper.Absence>()
    private val holidayAllCached = mutableListOf<NetDateAbsenceMapper.Holiday>()
    private val companyEventAllCached = mutableListOf<NetDateAbsenceMapper.CompanyEvent>()
    /**
     * Calendar.MONTH is zero-based, so January is 0 and March is stored as 2; any month name or
     * day count derived from this value must add or expect that offset.
     */
    private var apptCalDisplayYear: Int = Calendar.getInstance().get(Calendar.YEAR)
    private var apptCalDisplayMonth: Int = Calendar.getInstance().get(Calendar.MONTH)
    private lateinit var btnApptMonthPrev: MaterialButton
    private lateinit var btnApptMonthNext: MaterialButton
    private lateinit var btnApptRefresh: MaterialButton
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
    private val explorerEntries = mutableListOf<ExplorerRow>()
    private val homeJobs = mutableListOf<JobItem>()
    private val calendarJobs = mutableListOf<JobItem>()
    private val homeCloudStatusByUri = mutableMapOf<String, NextcloudDokuSync.FolderCloudStatus>()
    private val calendarCloudStatusByUri = mutableMapOf<String, NextcloudDokuSync.FolderCloudStatus>()
    /**
     * Sets, so a day is held at most once however many jobs or pending archives fall on it; five
     * jobs on one day still give a single entry.
     */
    private val daysWithJobs = mutableSetOf<String>()
    private val daysPendingArchive = mutableSetOf<String>()
    private lateinit var rowWeekdays: android.widget.LinearLayout
    private lateinit var btnMonthPrev: MaterialButton
    private lateinit var btnMonthNext: MaterialButton
    private lateinit var btnCallerIdSyncServer: MaterialButton

    // —— Inventar ——
    private lateinit var panelInventarHub: View
    private lateinit var listInventar: ListView
    private lateinit var swipeInventar: SwipeRefreshLayout
    private lateinit var btnInventarScan: MaterialButton
    private lateinit var btnInventarMeineTechnik: MaterialButton

    private lateinit var txtInventarEmpty: TextView
    private lateinit var txtInventarListTitle: TextView
    private lateinit var chipGroupInventarFilter: com.google.android.material.chip.ChipGroup
    private lateinit var scrollInventarFilter: View
    private lateinit var txtMonthTitle: TextView
    private lateinit var gridMonthDays: GridLayout
    private lateinit var listCalendarJobs: ListView
    private lateinit var txtCalendarMarked: TextView
    private lateinit var txtCalendarDayStatus: TextView
    /**
     * Same zero-based month rule as apptCalDisplayMonth, kept separately so the folder calendar
     * and the appointment calendar can show different months.
     */
    private var calendarDisplayYear = Calendar.getInstance().get(Calendar.YEAR)
    private var calendarDisplayMonth = Calendar.getInstance().get(Calendar.MONTH)
    private var selectedCalendarYymmdd: String = FolderHelper.todayYymmdd()
    private lateinit var calendarAdapter: HomeJobAdapter
    private val searchHits = mutableListOf<ArchiveHit>()
    private val searchProjectOptions = mutableListOf<String>()
    private val searchAnschlussOptions = mutableListOf<String>()
    private var homeRefreshGen = 0
    private var calendarRefreshGen = 0

    // —— Kopfleiste / Suche ——
    private lateinit var toolbar: MaterialToolbar
    private lateinit var edtMainSearch: EditText

    private lateinit var panelHub: View
    private lateinit var panelExplorer: View
    private lateinit var panelCalendar: View
    private lateinit var panelCallerLog: View
    private lateinit var panelSearch: View
    private lateinit var txtMainSearchStatus: TextView
    private lateinit var spinnerSearchProject: Spinner
    private lateinit var spinnerSearchAnschluss: Spinner
    private var searchFiltersReady = false
    private lateinit var listSearchHits: ListView

    // —— Navigation ——
    private lateinit var bottomNav: BottomNavigationView
    /**
     * All three start at their hub values, so a fresh activity begins on the hub with the Ablage
     * sub-panel set to its home list.
     */
    private var ablageSubPanel: Int = PANEL_HOME
    private var currentSection = SECTION_HUB
    private var navArea = AREA_HUB

    // —— Ablage Einstellungen ——
    private lateinit var sectionAblageSettings: View
    private lateinit var sectionSettingsHub: View
    private lateinit var sectionSyncSettings: View
    private lateinit var sectionCaller: View
    private lateinit var sectionCallerAdvanced: View
    private lateinit var sectionAppMeta: View
    private lateinit var tabCaller: TabLayout
    private lateinit var switchCallerId: SwitchMaterial
    private lateinit var switchCallerIdIncludeLocal: SwitchMaterial
    private lateinit var btnCallerIdRole: MaterialButton
    private lateinit var btnCallerIdTest: MaterialButton
    private lateinit var btnCallerIdRebuild: MaterialButton
    private lateinit var btnCallerIdProjects: MaterialButton
    private lateinit var btnCallerAdvanced: MaterialButton
    private lateinit var txtCallerIdStatus: TextView
    private lateinit var listCallHistory: RecyclerView
    private lateinit var btnCallLogGrant: MaterialButton
    private lateinit var btnCallLogRefresh: MaterialButton
    private lateinit var btnCallLogSettings: MaterialButton
    private lateinit var callLogNeedPermission: View
    private lateinit var txtCallLogEmpty: TextView
    private lateinit var txtCallLogStatus: TextView
    private var showingRecents = false

    private lateinit var callHistoryAdapter: CallHistoryAdapter
    private lateinit var txtSettingsBase: TextView
    private lateinit var txtSettingsStatus: TextView
    private lateinit var edtApiBaseUrl: EditText
    private lateinit var txtApiLoginStatus: TextView
    private lateinit var btnHubLogin: MaterialButton
    private lateinit var btnHubScanQr: MaterialButton
    private lateinit var btnApiLogin: MaterialButton
    private lateinit var btnApiLogout: MaterialButton
    private lateinit var edtSettingsPrefix: EditText
    private lateinit var edtSettingsArchive: EditText

    private lateinit var appBar: View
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
    private var nearbyScanGeneration = 0

    // —— Postfach & KFZ ——
    private lateinit var listInbox: ListView
    private lateinit var txtInboxEmpty: TextView
    private lateinit var btnInboxMarkAllRead: MaterialButton
    private lateinit var chipInboxAll: Chip
    private lateinit var chipInboxUnread: Chip
    private lateinit var chipInboxKfz: Chip
    private lateinit var listKfz: ListView
    private lateinit var txtKfzEmpty: TextView
    private lateinit var swipeInbox: SwipeRefreshLayout
    private lateinit var swipeKfz: SwipeRefreshLayout
    private lateinit var chipKfzAll: Chip
    private lateinit var chipKfzVehicles: Chip
    private lateinit var chipKfzTrailers: Chip
    private lateinit var chipKfzWarnings: Chip
    private lateinit var listTechnik: ListView
    private lateinit var txtTechnikEmpty: TextView
    private lateinit var swipeTechnik: SwipeRefreshLayout
    private lateinit var chipTechnikAll: Chip
    private lateinit var chipTechnikMeasure: Chip
    private lateinit var chipTechnikSplice: Chip
    private lateinit var chipTechnikBlow: Chip
    private lateinit var chipTechnikOther: Chip

    /**
     * Declared as read-only List, so new contents arrive by assigning a whole new list rather than
     * by mutating this one; the same holds for the vehicle, equipment and inventory lists below.
     */
    private var inboxAllItems: List<ApiInboxMessage> = mutableListOf()
    private var inboxFilterMode: Int = INBOX_FILTER_ALL

    private var inboxItems: List<ApiInboxMessage> = mutableListOf()

    private lateinit var inboxAdapter: BaseAdapter

    private var sessionInboxFetched = false

    private var sessionKfzFetched = false

    private var sessionTechnikFetched = false

    private var sessionExpiredLoginOpen = false
    private var sessionPastFetched = false

    private var kfzItems: List<NetDateApiClient.ApiVehicle> = mutableListOf()

    private var kfzAllItems: List<NetDateApiClient.ApiVehicle> = mutableListOf()
    /**
     * Both are keyed by an Int id, and one id can map to several reason strings; both start empty
     * rather than null.
     */
    private var kfzWarningIds: Set<Int> = emptySet()
    private var kfzWarningReasons: Map<Int, List<String>> = emptyMap()

    private var kfzFilterMode: Int = 0
    private var kfzOfficeMode = false

    private var technikAllItems: List<NetDateApiClient.ApiEquipment> = mutableListOf()

    private var technikItems: List<NetDateApiClient.ApiEquipment> = mutableListOf()

    private var technikFilterMode = 0

    /**
     * Nullable, unlike technikAdapter and inventarAdapter, so every use must handle the case where
     * it has not been set yet.
     */
    private var kfzAdapter: BaseAdapter? = null
    private lateinit var technikAdapter: BaseAdapter

    private var inventarAllItems: List<NetDateApiClient.ApiEquipment> = mutableListOf()
    private var inventarItems: List<NetDateApiClient.ApiEquipment> = mutableListOf()

    private var inventarSearchItems: List<NetDateApiClient.ApiEquipment> = mutableListOf()

    private var inventarCategories: List<NetDateApiClient.InventoryCategory> = emptyList()

    private var inventarFilterCatId = 0
    private var inventarSearchQuery = ""
    private val inventarSearchHandler = Handler(Looper.getMainLooper())
    /**
     * A lambda passed to Runnable has no this of its own, so this here is the MainActivity;
     * because the runnable is one fixed object,
     * inventarSearchHandler.removeCallbacks(inventarSearchRunnable) can cancel a post that has not
     * run yet.
     */
    private val inventarSearchRunnable = Runnable { inventarSearchRunnableLambda0(this) }
    private var expectingPcSyncQr = false

    private lateinit var wpMatrixStickyHeader: LinearLayout

    private lateinit var inventarAdapter: BaseAdapter
    private lateinit var wpBoardContainer: LinearLayout

    private lateinit var wpMeRowView: View

    private var inventarSearchSeq = 0

    /**
     * Null until a board is held; readers must handle null rather than assume a payload exists.
     */
    private var wpBoardPayload: org.json.JSONObject? = null

    // —— Wochenplanung ——
    private lateinit var btnWpPrev: MaterialButton
    private lateinit var btnWpToday: MaterialButton
    private lateinit var btnWpNext: MaterialButton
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
    private lateinit var btnWpViewToggle: MaterialButton
    private lateinit var btnWpJumpMe: MaterialButton

    private lateinit var txtWpStatus: TextView

    private var wpYear = WochenplanungBoardHelper.currentIsoWeek().year

    private var wpWeek = WochenplanungBoardHelper.currentIsoWeek().week
    /**
     * The weekly board opens on the MINE filter in LIST view whenever a new activity instance is
     * created.
     */
    private var wpFilter = WochenplanungBoardHelper.Filter.MINE
    private var wpViewMode = WochenplanungBoardHelper.ViewMode.LIST

    /**
     * A val set on the activity, so expanded entries stay expanded across board refreshes but not
     * across recreation of the activity.
     */
    private val wpExpandedIds = mutableSetOf<Int>()
    private var wpRefreshGen = 0

    private var cachedApiProjects: List<ApiProject> = emptyList()

    private var keepExplorerStackOnNav = false
    private var explorerPrepared = false
    private var forcePasswordDialogShowing = false
    /**
     * This is an instance field, so it starts false again whenever a new MainActivity object is
     * created, not only when the process starts.
     */
    private var biometricUnlockedThisProcess = false

    private var pendingBrotherBandRead = false
    private var pendingInventoryShortcut: String? = null
    /**
     * Holds two strings together or null; null means nothing is waiting.
     */
    private var pendingInventoryPrint: Pair<String, String>? = null
    private var pendingInventoryPhotoEquipmentId = 0
    /**
     * Kept on the activity so the folder chosen before the file picker opens is still known when
     * addFilesLauncher delivers its result.
     */
    private var pendingAddFilesFolderUri: Uri? = null

    private var bottomNavGuard = false
    private var bottomNavListenerBound = false
    private var apptCalendarCollapsedByScroll = false

    /**
     * Starting at -1, which equals no AREA_* value, makes the first comparison against the current
     * area always differ.
     */
    private var lastChromeArea = -1

    private val appointmentPastCached = mutableListOf<NetDateAppointmentMapper.Appointment>()

    private val appointmentDayExtras = mutableListOf<NetDateAppointmentMapper.Appointment>()

    private val appointmentAllCached = mutableListOf<NetDateAppointmentMapper.Appointment>()

    private var apptCalendarDayGen = 0
    private var settingsSubPanel: Int = 0

    private lateinit var listExplorer: GridView
    private lateinit var btnExplorerPhoto: MaterialButton

    private lateinit var btnExplorerAddFiles: MaterialButton
    private lateinit var txtExplorerPath: TextView
    private lateinit var txtExplorerEmpty: TextView
    private lateinit var btnMoreArchive: MaterialButton
    private lateinit var btnMoreExplorer: MaterialButton
    private lateinit var btnMoreExport: MaterialButton
    private lateinit var btnHomeFinishDay: MaterialButton
    private lateinit var btnMoreHelp: MaterialButton
    private lateinit var btnChangelog: MaterialButton
    private lateinit var edtInventarSearch: EditText
    private var sessionWpFetchedKey: String? = null

    // —— Doku (Ablage / Explorer) ——
    private val explorerStack = ArrayDeque<DocumentFile>()

    private var callerSubPanel: Int = 0

    private var settingsFromCallerTab = false

    private var searchAdapter: SearchHitAdapter? = null

    private lateinit var btnInventarBand: MaterialButton
    private val searchLiveHandler = Handler(Looper.getMainLooper())

    /**
     * As with the inventory search, this refers to the activity, and the fixed runnable object
     * lets searchLiveHandler cancel a pending post before posting again.
     */
    private val searchLiveRunnable = Runnable { searchLiveRunnableLambda1(this) }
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

    // —— Termine ——
    private val teamsLiveCached = mutableListOf<JSONObject>()
    private var teamsLiveRefreshGen = 0
    private var teamsLiveNowTime: String = ""
    /**
     * One worker thread runs submitted tasks in order, so a slow task delays every task queued
     * after it; the thread stays alive until shutdown() is called.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var callerSetupPending = false
    private var callerSetupAskedRole = false
    private var callerSetupAskedNotif = false
    private var callerSetupAskedAnswer = false
    private var callerSetupAskedLogin = false
    /**
     * registerForActivityResult must run before the activity reaches STARTED; as a property
     * initializer it runs during construction. OpenMultipleDocuments delivers a List<Uri>, which
     * is empty if the user cancels.
     */
    private val addFilesLauncher =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> addFilesLauncherLambda4(this, uris) }
    private var netDateSyncRunning = false
    /**
     * OpenDocumentTree delivers a nullable Uri, null when the picker is cancelled.
     */
    private val pickTree =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> pickTreeLambda6(this, uri) }
    /**
     * StartActivityForResult delivers an ActivityResult carrying the result code and the optional
     * returned Intent.
     */
    private val requestCallScreeningRole =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> requestCallScreeningRoleLambda7(this, result) }
    /**
     * A nullable callback; null means no handler is waiting for the payload of a QR scan.
     */
    private var onQrScanFill: ((AppSetupQr.Payload) -> Unit)? = null

    /**
     * Android resource ids are never 0, so the starting value 0 always differs from any real menu
     * resource.
     */
    private var lastHubMenuRes = 0
}
