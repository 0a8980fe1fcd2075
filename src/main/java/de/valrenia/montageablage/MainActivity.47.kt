/*
 * Runs the API login and password-change flows of the main screen. startLoginFlow asks for the
 * server URL, saves it and then opens the login dialog, which has an account mode and a guest
 * mode. While that dialog is open, onQrScanFill holds a callback that fills its fields from a
 * scanned setup payload, and closing the dialog clears it. applySetupPayload stores the server
 * URL, the setup token and any pending password from such a payload. changePasswordFromDialog
 * checks the input, sends the change on ioExecutor, then goes back to the UI thread to end the
 * session and reset the hub.
 */
package de.valrenia.montageablage

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * Has one thread, so background API calls run one after another and never on the UI thread.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Reset to false whenever the login dialog is dismissed, however it closes.
     */
    private var sessionExpiredLoginOpen = false
    /**
     * Non-null only while a login dialog is open; it is cleared on dismiss and before a plain
     * setup scan.
     */
    private var onQrScanFill: ((AppSetupQr.Payload) -> Unit)? = null
    /**
     * startLoginFlow, showServerUrlDialog and applySetupPayload check isInitialized first, but
     * showApiLoginDialog writes to it directly, so it must be set before that dialog opens.
     */
    private lateinit var edtApiBaseUrl: EditText

    /**
     * Registered as a field initializer, so registration happens before the activity starts, which
     * registerForActivityResult requires.
     */
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        handleQrScanResult(result)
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
                // Inside these lambdas, this is the activity and it is the clicked OK button.
                submitLoginFromDialog(
                    toggleMode,
                    edtKuerzel,
                    edtPin,
                    this,
                    dialog,
                    edtDeviceName,
                    edtUser,
                    edtPass,
                    apiUrl,
                    it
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
}
