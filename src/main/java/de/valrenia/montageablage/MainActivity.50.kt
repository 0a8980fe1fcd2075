package de.valrenia.montageablage

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import kotlin.collections.ArrayDeque

class MainActivity : AppCompatActivity() {

    private val explorerStack = ArrayDeque<DocumentFile>()

    private var navArea: Int = 0
    private var showingRecents: Boolean = false
    private lateinit var txtSettingsBase: TextView
    private var biometricUnlockedThisProcess: Boolean = false

    private var pendingAppUpdate: AppUpdateChecker.RemoteRelease? = null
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
                folderName = q,
                project = project,
                anschluss = anschluss,
                street = street,
                createdRaw = createdRaw,
                phones = phones,
                contactName = contactName
            )

            val base = FolderPrefs.getBaseUri(this) ?: return

            val result = FolderHelper.ensureObjectFolder(this, base, q) ?: return
            // Objekt-Metadaten aus dem Link übernehmen
            val subDir = DocumentFile.fromSingleUri(this, result.first)
            if (subDir != null) {
                FolderHelper.writeObjectMeta(this, subDir, meta.copy(folderName = q))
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
}
