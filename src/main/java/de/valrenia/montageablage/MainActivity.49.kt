/*
 * Lets the user set up caller ID: the API base URL, permissions, the call screening role, the
 * login and server sync into the phone index, plus changelog and app update prompts. Blocking work
 * (server sync, index rebuilds, update checks) runs on one background executor and posts results
 * back to the UI thread, which then calls refreshCallerIdStatus to redraw switches, labels and
 * button states from FolderPrefs. The setup wizard handles one pending step per call, records it
 * as asked and returns, and moves on only when continueCallerPermissionWizard is called again.
 */
package de.valrenia.montageablage

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Request codes passed to requestPermissions, so the results for notification and
         * answer-calls requests can be told apart.
         */
        private const val REQ_NOTIF_CALLER_ID = 9911
        private const val REQ_ANSWER_PHONE_CALLS = 9922
    }

    private lateinit var edtApiBaseUrl: EditText
    private lateinit var switchCallerId: SwitchMaterial
    private lateinit var switchCallerIdIncludeLocal: SwitchMaterial
    private lateinit var txtApiLoginStatus: TextView
    private lateinit var btnApiLogout: MaterialButton
    private lateinit var btnCallerIdProjects: MaterialButton
    private lateinit var txtCallerIdStatus: TextView
    private lateinit var btnCallerIdRole: MaterialButton
    private lateinit var btnCallerIdRebuild: MaterialButton
    private lateinit var btnCallerIdTest: MaterialButton
    private lateinit var btnCallerIdSyncServer: MaterialButton

    /**
     * A single thread runs the sync, rebuild and update-check tasks one at a time, in the order
     * they were submitted, so an index rebuild never overlaps a server import.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    // Setup wizard state: each step is asked at most once per wizard run.
    private var callerSetupPending = false
    /**
     * Reset by startCallerSetupWizard; a flag set to true makes later wizard passes skip that
     * step, even if the user denied it.
     */
    private var callerSetupAskedNotif = false
    private var callerSetupAskedAnswer = false
    private var callerSetupAskedRole = false
    private var callerSetupAskedLogin = false

    /**
     * Registered as a property initializer, so the launcher exists before the activity is started,
     * as registerForActivityResult requires.
     */
    private val requestCallScreeningRole: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            requestCallScreeningRoleResult(this, result)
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

}
