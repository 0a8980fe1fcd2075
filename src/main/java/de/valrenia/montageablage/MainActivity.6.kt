/*
 * Hosts the caller and appointments tab bars and the call-log panel. Caller tabs switch between
 * caller-ID settings and a call-history list, which is filled by syncing on a worker thread and
 * then reading CallHistoryStore back on the UI thread. Missing READ_CALL_LOG access puts the panel
 * into a need-permission state with grant, refresh and app-settings buttons. Appointment tabs are
 * rebuilt from FolderPrefs modes and reselect the previous panel by tag. The layout's views must
 * be bound before the setup and refresh methods do anything.
 */
package de.valrenia.montageablage

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

class MainActivity : AppCompatActivity() {

    /**
     * Starts at SECTION_DRAWER; caller tab clicks are ignored until this becomes SECTION_SETTINGS.
     */
    private var currentSection = SECTION_DRAWER
    /**
     * Holds an APPOINTMENTS_* tag, not a tab position, so it survives tab rebuilds that change
     * positions.
     */
    private var appointmentsSubPanel = APPOINTMENTS_TODAY
    /** Caller tabs: caller-ID settings / call log */
    private var callerSubPanel = CALLER_SUB_SETTINGS
    /**
     * Set true when the caller-settings sub-panel is opened through the caller tabs.
     */
    private var settingsFromCallerTab = false
    /**
     * True only while rebuildAppointmentTabs removes and re-adds tabs; it is cleared before the
     * kept panel is reselected.
     */
    private var apptTabsRebuilding = false
    /**
     * Created once, on the first setupCallerTabs call that finds it uninitialized;
     * refreshCallHistoryUi's grant branches call it, so setup must run first.
     */
    private lateinit var callHistoryAdapter: CallHistoryAdapter

    private lateinit var tabCaller: TabLayout
    private lateinit var tabAppointments: TabLayout
    private lateinit var panelSettings: View
    private lateinit var panelCallerLog: View
    private lateinit var callLogNeedPermission: View
    private lateinit var listCallHistory: RecyclerView
    private lateinit var txtCallLogEmpty: TextView
    private lateinit var txtCallLogStatus: TextView
    private lateinit var btnCallLogGrant: MaterialButton
    private lateinit var btnCallLogRefresh: MaterialButton
    private lateinit var btnCallLogSettings: MaterialButton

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

    companion object {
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

        /**
         * Distinct codes let permission results be told apart.
         */
        private const val REQ_ANSWER_CALLS = 9922
        private const val REQ_READ_CALL_LOG = 9921
    }

}
