/*
 * Holds references to the activity's views and fills them in one lookup pass. Each lateinit field
 * stands for one view in the activity layout, and bindViews assigns all of them with findViewById.
 * Reading any of these fields before bindViews has run throws
 * UninitializedPropertyAccessException, so bindViews must be called after the content view is set
 * and before any code touches a view. The fields fall into groups by prefix: panels, hub tiles,
 * inbox, Wochenplanung, home, calendar, search, settings, caller, appointments, call log, KFZ,
 * Technik and Inventar.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.GridView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip

/**
 * Every view is kept in its own field rather than looked up each time it is needed. Adding a view
 * therefore means two steps: declare a field here and add a matching findViewById line in
 * bindViews. Skipping the second step leaves the field uninitialized until its first read throws.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Each panel field holds one container view, typed plain View, so any layout class at that id
     * is accepted. bindViews binds the first five panels at the top. panelTechnik and
     * panelInventar are bound further down, beside their own lists.
     */
    private lateinit var panelHub: View
    private lateinit var panelJnwtMenu: View
    private lateinit var panelInventarHub: View
    private lateinit var panelInbox: View
    private lateinit var panelKfz: View
    private lateinit var panelTechnik: View
    private lateinit var panelInventar: View

    private lateinit var hubLoggedOutGate: View
    /**
     * This field is typed SwipeRefreshLayout rather than View. The view with id hubLoggedInContent
     * must therefore be a SwipeRefreshLayout or a subclass, or the cast at its assignment in
     * bindViews fails with ClassCastException.
     */
    private lateinit var hubLoggedInContent: SwipeRefreshLayout
    /**
     * MaterialButton, ImageView, ImageButton, Spinner, LinearLayout, BottomNavigationView,
     * ChipGroup and SwitchMaterial are written with their full package names. Only View, EditText,
     * GridLayout, GridView, ListView, RecyclerView, SwipeRefreshLayout and Chip are imported.
     */
    private lateinit var btnHubLogin: com.google.android.material.button.MaterialButton
    private lateinit var hubTileJnwt: View
    private lateinit var hubTileProjekt: View
    private lateinit var hubTileWp: View
    private lateinit var hubInboxTile: View
    private lateinit var hubTodayTile: View
    private lateinit var hubAvatarBtn: View
    /**
     * imgHubTileProjekt is the only ImageView among the hub fields. Its id must resolve to an
     * ImageView or a subclass of it.
     */
    private lateinit var imgHubTileProjekt: android.widget.ImageView
    /**
     * swipeInbox and listInbox form a refresh container and list pair, the same pattern used for
     * home, appointments, KFZ, Technik and Inventar. The inbox filter chips are typed Chip, a
     * checkable button, so their checked state can be read or set without a cast.
     */
    private lateinit var swipeInbox: SwipeRefreshLayout
    private lateinit var listInbox: ListView
    private lateinit var btnInboxMarkAllRead: com.google.android.material.button.MaterialButton
    private lateinit var chipInboxAll: Chip
    private lateinit var chipInboxUnread: Chip
    private lateinit var chipInboxKfz: Chip
    /**
     * This group holds the second set of top-level containers. bindViews looks them up together,
     * directly after the inbox chips.
     */
    private lateinit var panelHome: View
    private lateinit var panelAppointments: View
    private lateinit var panelCalendar: View
    private lateinit var panelExplorer: View
    private lateinit var panelSearch: View
    private lateinit var panelSettings: View
    private lateinit var panelWochenplanung: View
    /**
     * The section fields are typed plain View. Without a cast, only generic View operations such
     * as visibility are available on them.
     */
    private lateinit var sectionAblageSettings: View
    private lateinit var sectionCaller: View
    private lateinit var sectionSettingsHub: View
    private lateinit var sectionSyncSettings: View
    private lateinit var sectionAppMeta: View
    private lateinit var bottomNav: com.google.android.material.bottomnavigation.BottomNavigationView
    private lateinit var btnExplorerPhoto: com.google.android.material.button.MaterialButton
    private lateinit var btnExplorerAddFiles: com.google.android.material.button.MaterialButton
    private lateinit var btnMoreExplorer: com.google.android.material.button.MaterialButton
    private lateinit var btnMoreArchive: com.google.android.material.button.MaterialButton
    private lateinit var btnMoreExport: com.google.android.material.button.MaterialButton
    private lateinit var btnMoreHelp: com.google.android.material.button.MaterialButton
    private lateinit var appBar: View
    private lateinit var hubProjektLockedBox: View
    private lateinit var hubTileProjektIconBg: View
    /**
     * Wochenplanung navigation buttons and filter chips. btnWpJumpMe is declared first here but
     * bound last in its block in bindViews. Order does not matter, because each findViewById
     * lookup is independent of the others.
     */
    private lateinit var btnWpJumpMe: com.google.android.material.button.MaterialButton
    private lateinit var btnWpPrev: com.google.android.material.button.MaterialButton
    private lateinit var btnWpNext: com.google.android.material.button.MaterialButton
    private lateinit var btnWpToday: com.google.android.material.button.MaterialButton
    private lateinit var chipWpMine: Chip
    private lateinit var chipWpAll: Chip
    private lateinit var chipWpSite: Chip
    private lateinit var btnWpViewToggle: com.google.android.material.button.MaterialButton
    /**
     * This field is a GridView even though its name starts with "list". The matching id it is
     * looked up by is shown further down in bindViews.
     */
    private lateinit var listExplorer: GridView
    private lateinit var listHome: ListView
    private lateinit var swipeHome: SwipeRefreshLayout
    private lateinit var boxHomeEmpty: View
    private lateinit var btnHomeEmptyAction: com.google.android.material.button.MaterialButton
    private lateinit var btnHomeFinishDay: com.google.android.material.button.MaterialButton
    /**
     * btnHomeMore is a plain ImageButton, while every other home button is a MaterialButton.
     */
    private lateinit var btnHomeMore: android.widget.ImageButton
    private lateinit var btnMonthPrev: com.google.android.material.button.MaterialButton
    private lateinit var btnMonthNext: com.google.android.material.button.MaterialButton
    private lateinit var rowWeekdays: android.widget.LinearLayout
    /**
     * gridMonthDays is a GridLayout, not a GridView. It has no adapter and holds its children
     * directly as views, unlike the GridView and ListView fields.
     */
    private lateinit var gridMonthDays: GridLayout
    private lateinit var listCalendarJobs: ListView
    private lateinit var listSearchHits: ListView
    private lateinit var edtMainSearch: EditText
    /**
     * Search filters are Spinner widgets, separate from the free-text field edtMainSearch.
     */
    private lateinit var spinnerSearchProject: android.widget.Spinner
    private lateinit var spinnerSearchAnschluss: android.widget.Spinner
    /**
     * Settings input fields are EditText views. Their content is whatever text the widget
     * currently holds.
     */
    private lateinit var edtSettingsPrefix: EditText
    private lateinit var edtSettingsArchive: EditText
    /**
     * Both caller switches are SwitchMaterial, a compound button, so their on/off state is read
     * through isChecked.
     */
    private lateinit var switchCallerId: com.google.android.material.switchmaterial.SwitchMaterial
    private lateinit var switchCallerIdIncludeLocal: com.google.android.material.switchmaterial.SwitchMaterial
    /**
     * btnCallerAdvanced and sectionCallerAdvanced are declared and bound next to each other. The
     * section is a plain View, so only generic View operations apply to it without a cast.
     */
    private lateinit var btnCallerAdvanced: com.google.android.material.button.MaterialButton
    private lateinit var sectionCallerAdvanced: View
    private lateinit var btnCallerIdRole: com.google.android.material.button.MaterialButton
    private lateinit var btnCallerIdRebuild: com.google.android.material.button.MaterialButton
    private lateinit var btnCallerIdTest: com.google.android.material.button.MaterialButton
    private lateinit var btnCallerIdProjects: com.google.android.material.button.MaterialButton
    private lateinit var btnCallerIdSyncServer: com.google.android.material.button.MaterialButton
    private lateinit var btnApiLogin: com.google.android.material.button.MaterialButton
    private lateinit var btnApiLogout: com.google.android.material.button.MaterialButton
    /**
     * The base-URL field is a plain EditText bound next to the login and logout buttons. Any text
     * typed there stays raw until some code reads it.
     */
    private lateinit var edtApiBaseUrl: EditText
    private lateinit var btnChangelog: com.google.android.material.button.MaterialButton
    private lateinit var listAppointments: ListView
    private lateinit var swipeAppointments: SwipeRefreshLayout
    private lateinit var boxApptEmpty: View
    private lateinit var btnApptEmptyAction: com.google.android.material.button.MaterialButton
    private lateinit var btnApptRefresh: com.google.android.material.button.MaterialButton
    /**
     * apptCalendarBox and the fields after it mirror the calendar panel's month controls:
     * prev/next buttons, weekday row and a GridLayout of days. Each appointment control has its
     * own id, so the two calendars share no views.
     */
    private lateinit var apptCalendarBox: View
    private lateinit var btnApptMonthPrev: com.google.android.material.button.MaterialButton
    private lateinit var btnApptMonthNext: com.google.android.material.button.MaterialButton
    private lateinit var rowApptWeekdays: android.widget.LinearLayout
    private lateinit var gridApptMonthDays: GridLayout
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

    // Anrufliste (Caller-Tab)
    private lateinit var panelCallerLog: View
    /**
     * callLogNeedPermission is typed plain View. The three call-log buttons below it are
     * MaterialButton fields bound in the same block.
     */
    private lateinit var callLogNeedPermission: View
    private lateinit var btnCallLogGrant: com.google.android.material.button.MaterialButton
    private lateinit var btnCallLogRefresh: com.google.android.material.button.MaterialButton
    private lateinit var btnCallLogSettings: com.google.android.material.button.MaterialButton
    /**
     * listCallHistory is the only RecyclerView in the class. Unlike the ListView fields, a
     * RecyclerView shows rows only once it has both an adapter and a layout manager, set either in
     * code or in the layout XML.
     */
    private lateinit var listCallHistory: RecyclerView

    // ===================== JNWT Inventar / KFZ / Hub =====================
    private lateinit var btnHubScanQr: com.google.android.material.button.MaterialButton

    /**
     * The KFZ list has a refresh container, a ListView and four filter chips: all, vehicles,
     * trailers and warnings.
     */
    private lateinit var swipeKfz: SwipeRefreshLayout
    private lateinit var listKfz: ListView
    private lateinit var chipKfzAll: Chip
    private lateinit var chipKfzVehicles: Chip
    private lateinit var chipKfzTrailers: Chip
    private lateinit var chipKfzWarnings: Chip

    /**
     * Technik uses the same pattern as KFZ, with five filter chips instead of four.
     */
    private lateinit var swipeTechnik: SwipeRefreshLayout
    private lateinit var listTechnik: ListView
    private lateinit var chipTechnikAll: Chip
    private lateinit var chipTechnikSplice: Chip
    private lateinit var chipTechnikMeasure: Chip
    private lateinit var chipTechnikBlow: Chip
    private lateinit var chipTechnikOther: Chip

    /**
     * Inventar combines a text search field, a scroll container and a ChipGroup of filters with
     * three action buttons.
     */
    private lateinit var swipeInventar: SwipeRefreshLayout
    private lateinit var listInventar: ListView
    private lateinit var edtInventarSearch: EditText
    private lateinit var scrollInventarFilter: View
    /**
     * Inventar filters are reached through this one ChipGroup. KFZ and Technik instead keep a
     * separate Chip field for each filter.
     */
    private lateinit var chipGroupInventarFilter: com.google.android.material.chip.ChipGroup
    private lateinit var btnInventarScan: com.google.android.material.button.MaterialButton
    private lateinit var btnInventarMeineTechnik: com.google.android.material.button.MaterialButton
    private lateinit var btnInventarBand: com.google.android.material.button.MaterialButton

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
}
