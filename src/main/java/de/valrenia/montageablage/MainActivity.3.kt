/*
 * Runs the app's main screen. On creation it sends the user to setup if setup is unfinished;
 * otherwise it binds views, wires every section, handles the incoming intent, shows cached data
 * and then starts background refreshes. Activity-result launchers are registered as fields so they
 * exist before the activity starts. Most pair with a pending field (folder URI, release, equipment
 * id, print job) that is set before launching and that the callback reads and clears. File work
 * runs on a single background thread, and results return through runOnUiThread.
 */
package de.valrenia.montageablage

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.journeyapps.barcodescanner.ScanContract
import java.io.File
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque

class MainActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    /**
     * Starts at 5. onResume compares it with 2 (caller-ID refresh), 4 (panelWochenplanung) and 6
     * (panelInbox) to choose which section to refresh.
     */
    private var currentSection: Int = 5

    private lateinit var panelHome: View
    private lateinit var panelAppointments: View
    private lateinit var panelWochenplanung: View
    private lateinit var panelInbox: View

    /**
     * These are nullable rather than lateinit, so onResume can skip refreshes for lists that were
     * never bound.
     */
    private var listHome: ListView? = null
    private var listAppointments: ListView? = null
    private var explorerAdapter: ExplorerAdapter? = null
    /**
     * Holds the folders opened in the explorer. The add-files callback reloads the explorer only
     * when this is non-empty and an adapter exists.
     */
    private val explorerStack = ArrayDeque<DocumentFile>()
    private var pendingAddFilesFolderUri: Uri? = null
    private var pendingAppUpdate: AppUpdateChecker.RemoteRelease? = null
    /**
     * The single thread runs tasks one at a time in the order they were submitted, so index
     * rebuilds queued after an import never overlap with it.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    private val apptCountdownHandler = Handler(Looper.getMainLooper())
    private val requestInstallPackages = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Acts only if a release was parked before the settings screen opened. It is cleared
        // before the permission check, so returning without the permission drops the update.
        val release = pendingAppUpdate ?: return@registerForActivityResult
        pendingAppUpdate = null
        if (AppUpdateChecker.canInstallPackages(this)) {
            startAppUpdateDownload(release)
        }
    }
    /**
     * A one-shot flag. When set, the next scan must be a PC-sync code, and the flag is reset
     * before parsing so a failed scan does not leave it set.
     */
    private var expectingPcSyncQr: Boolean = false
    private var onQrScanFill: ((AppSetupQr.Payload) -> Unit)? = null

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
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // A missing extra or a whitespace-only code gives an empty string, and no lookup runs.
        val raw = result.data?.getStringExtra("inventory_code")?.trim().orEmpty()
        if (raw.isNotEmpty()) {
            lookupInventoryNumber(raw)
        }
    }

    private var txtHubSyncStatus: TextView? = null
    private var txtApptStatus: TextView? = null

    private var callerSubPanel = 0
    private var callerSetupPending = false
    private var switchCallerId: SwitchMaterial? = null

    private val requestCallScreeningRole = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        refreshCallerIdStatus()
        // Continues the wizard whatever the role request returned, as long as setup is still
        // pending.
        if (callerSetupPending) continueCallerPermissionWizard()
    }

    /**
     * 0 means no photo is pending. Any id below 1 is rejected when the result arrives.
     */
    private var pendingInventoryPhotoEquipmentId: Int = 0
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
    private var pendingInventoryPrint: Pair<String, String>? = null
    private var pendingBrotherBandRead = false
    private val brotherBluetoothPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions.values.all { it }
        val pending = pendingInventoryPrint
        val bandOnly = pendingBrotherBandRead
        pendingBrotherBandRead = false
        // On denial, a pending print is still tried directly through printInventoryLabel instead
        // of the printer-pick dialog. A band-width request only shows the permission toast.
        if (!granted) {
            pendingInventoryPrint = null
            if (pending != null) {
                val ok = BrotherLabelPrinter.printInventoryLabel(
                    this@MainActivity,
                    pending.first,
                    pending.second,
                )
                toast(if (ok) getString(R.string.inventar_print_started) else getString(R.string.inventar_print_fail))
                return@registerForActivityResult
            }
            toast(getString(R.string.brother_bt_need_permission))
            return@registerForActivityResult
        }
        // A band-width read takes precedence. A pending print stays in pendingInventoryPrint
        // untouched.
        if (bandOnly) {
            openBrotherBandWidthDialog()
            return@registerForActivityResult
        }
        if (pending != null) {
            pendingInventoryPrint = null
            showBrotherPrinterPickDialog(pending.first, pending.second)
        }
    }

    /**
     * This is a single fixed instance, because removeCallbacks matches runnables by identity.
     */
    private val searchLiveRunnable = Runnable {
        runSearch(live = true)
    }

    private val inventarSearchRunnable = Runnable {
        runInventarLiveSearch()
    }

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
        runNetDateAppointmentSync(manual = false)
        ioExecutor.execute {
            ArchiveIndex.rebuild(this)
            PhoneIndex.rebuild(this)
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
        showBrandSplashOverlay(this)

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
        runNetDateAppointmentSync(manual = false)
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
        if (txtHubSyncStatus != null) bindHubSyncStatus()
        // Only visible panels are refreshed, which avoids work for hidden sections.
        if (txtApptStatus != null && panelAppointments.visibility == View.VISIBLE) updateAppointmentStatusLine()
        if (listHome != null && panelHome.visibility == View.VISIBLE) refreshHome()
        if (listAppointments != null && panelAppointments.visibility == View.VISIBLE) applyAppointmentsFilter()
        if (switchCallerId != null && currentSection == 2) {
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
}
