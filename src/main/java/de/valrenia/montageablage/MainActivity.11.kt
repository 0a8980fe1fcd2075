/*
 * Keeps references to many screen panels and switches between them by hiding all of them and then
 * showing one. It also wires the settings hub rows, the sync switches and the theme toggle, and
 * sets up the Wochenplanung board. The board's state is the shown week (wpYear and wpWeek), a
 * filter and a view mode; the filter and view mode are saved through FolderPrefs. A change of week
 * calls refreshWochenplanungBoard, while a change of filter or view mode only calls
 * renderWpBoardCached. setupWochenplanung expects the lateinit buttons and chips to be assigned
 * before it runs.
 */
package de.valrenia.montageablage

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.switchmaterial.SwitchMaterial

class MainActivity : AppCompatActivity() {

    /**
     * The lateinit panels are used directly in hideAllPanels, so they must be assigned before it
     * is first called. The nullable panels may be absent and are skipped through safe calls.
     */
    private lateinit var panelHome: View
    private var panelJnwtMenu: View? = null
    private var panelHub: View? = null
    private var panelInventarHub: View? = null
    private lateinit var panelSettings: View
    private var panelCallerLog: View? = null
    private var txtAppVersion: TextView? = null
    private var panelInbox: View? = null
    private var panelKfz: View? = null
    private var panelTechnik: View? = null
    private var panelInventar: View? = null
    private lateinit var panelSearch: View
    private lateinit var wpBoardScroll: NestedScrollView
    private var panelWochenplanung: View? = null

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

    private lateinit var btnWpPrev: MaterialButton
    private lateinit var btnWpNext: MaterialButton
    private lateinit var btnWpToday: MaterialButton

    private lateinit var btnWpViewToggle: MaterialButton

    private lateinit var btnWpJumpMe: MaterialButton

    private lateinit var chipWpMine: Chip

    private lateinit var chipWpAll: Chip

    private lateinit var chipWpSite: Chip

    /**
     * While this is null, the jump button returns without scrolling.
     */
    private var wpMeRowView: View? = null
    private lateinit var panelExplorer: View

    private lateinit var panelCalendar: View

    private lateinit var panelAppointments: View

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

}
