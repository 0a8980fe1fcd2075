/*
 * Handles login state, profile refresh and navigation for the main screen. It keeps the API
 * session in FolderPrefs, where a blank token means logged out. saveLoginResult stores a login
 * response and then triggers refreshes. refreshUserProfileIfNeeded fetches the profile and unread
 * count on a single background executor and posts UI updates back with runOnUiThread. The fields
 * currentSection, navArea and the sub-panel indices decide what the toolbar back arrow does and
 * whether the tab listeners react.
 */
package de.valrenia.montageablage

import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabAppointments: TabLayout
    private lateinit var tabAblage: TabLayout
    /**
     * Starts at 5. Together with navArea 0, updateHubToolbarNav treats this as the hub root, where
     * no back arrow is shown.
     */
    private var currentSection = 5
    /**
     * Set from the selected appointment tab's Int tag. Office mode starts it at 3.
     */
    private var appointmentsSubPanel = 0
    private var apptCalendarCollapsedByScroll = false
    /**
     * While true, appointment tab selection events are ignored, so rebuilding the tabs does not
     * change the filter.
     */
    private var apptTabsRebuilding = false
    private var settingsFromCallerTab = false
    private var settingsSubPanel = 0
    private var navArea = 0
    /**
     * One thread runs the profile fetch, the unread-count fetch and the logout call in the order
     * they are submitted, off the UI thread.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private var callerSetupPending = false
    private var forcePasswordDialogShowing = false
    private lateinit var hubLoggedInContent: SwipeRefreshLayout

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

    companion object {
        /**
         * Request code that identifies the notification permission result.
         */
        private const val REQ_NOTIFICATION_POST = 9911
    }
}
