/*
 * Drives the main screen: it switches which panel is visible and keeps the Ablage tabs in step,
 * wires the home job list to taps, long presses and pull-to-refresh sync, and loads and draws the
 * weekly planning board. The board's week, filter, view mode and last payload live in fields.
 * refreshWochenplanungBoard fetches on a background thread and hands the result back to the UI
 * thread. There, applyWpBoardPayload sets the header texts and renderWpBoardCached redraws the
 * board from the stored payload; the board methods return quietly while their views are still
 * unbound.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * One thread, so fetches run one at a time, in submission order, off the UI thread.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var toolbar: MaterialToolbar

    private lateinit var panelHome: View

    private lateinit var panelCalendar: View

    private lateinit var panelExplorer: View

    private lateinit var panelSearch: View

    private lateinit var listHome: ListView

    private lateinit var swipeHome: SwipeRefreshLayout

    private lateinit var btnHomeFinishDay: MaterialButton

    private lateinit var btnHomeMore: ImageButton

    private lateinit var tabAblage: TabLayout

    private lateinit var homeAdapter: HomeJobAdapter

    private val homeJobs = ArrayList<JobItem>()

    /**
     * wpYear and wpWeek together select the board's week and build its cache and session keys.
     */
    private var wpYear = WochenplanungBoardHelper.currentIsoWeek().year

    private var wpWeek = WochenplanungBoardHelper.currentIsoWeek().week

    private var wpFilter: WochenplanungBoardHelper.Filter = WochenplanungBoardHelper.Filter.MINE

    private var wpViewMode: WochenplanungBoardHelper.ViewMode = WochenplanungBoardHelper.ViewMode.LIST

    /**
     * Passed to renderBoard on every list redraw, so expanded entries stay expanded when the board
     * is drawn again.
     */
    private val wpExpandedIds = mutableSetOf<Int>()

    /**
     * Kept after a successful fetch and reused when a later fetch fails or the same week was
     * already fetched this session.
     */
    private var wpBoardPayload: JSONObject? = null

    private var wpMatrixStickyHeader: LinearLayout? = null

    /**
     * Set only by a matrix render, and null when that render returns no row; it decides whether
     * the jump button is enabled.
     */
    private var wpMeRowView: View? = null

    /**
     * Each fetch takes the next value; a result whose value is no longer current is discarded.
     */
    private var wpRefreshGen: Int = 0

    private lateinit var btnWpJumpMe: MaterialButton

    private lateinit var wpBoardContainer: LinearLayout

    /**
     * Holds the "year-week" key of the last successful fetch, so a refresh that is not forced can
     * skip the network for that week.
     */
    private var sessionWpFetchedKey: String? = null

    private lateinit var txtWpWeekRange: TextView

    private lateinit var txtWpStatus: TextView

    /**
     * Uses 0 for home, 2 for calendar and 3 for explorer, matching the cases in
     * showAblageSubPanel.
     */
    private var ablageSubPanel: Int = 0

    private var appointmentsSubPanel: Int = 0

    /**
     * Makes a single switch to the explorer skip ensureExplorerStamm; the flag clears itself when
     * used.
     */
    private var keepExplorerStackOnNav = false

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
                if (keepExplorerStackOnNav) {
                    keepExplorerStackOnNav = false
                } else {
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
}
