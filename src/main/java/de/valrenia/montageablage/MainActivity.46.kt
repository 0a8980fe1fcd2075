/*
 * Shows the account bottom sheet and the change-password dialog, both driven by session values
 * kept in FolderPrefs (server URL, token, display name, flags). The sheet reads those values to
 * decide which lines and buttons to show; logout clears the session and then resets the shared UI
 * and badges. A password change is first checked locally, then sent through HCloudClient on the IO
 * dispatcher, and on success the session is stored again with the token the server returns.
 * Activity fields carry state between the sheet, the dialog and other screens.
 */
package de.valrenia.montageablage

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Set to true when the user turns the biometric switch off, so the lock counts as already
     * passed for the rest of this process.
     */
    private var biometricUnlockedThisProcess = false
    private lateinit var btnCallerAdvanced: MaterialButton
    /**
     * Reset by the sheet's dismiss listener when the sheet closes and no API token exists.
     */
    private var callerSetupPending = false
    private lateinit var edtApiBaseUrl: EditText
    private lateinit var edtSettingsArchive: EditText
    private lateinit var edtSettingsPrefix: EditText
    /**
     * True only while a forced password dialog is open; the dialog's dismiss listener clears it
     * again.
     */
    private var forcePasswordDialogShowing = false
    private lateinit var sectionCallerAdvanced: View
    private lateinit var txtSettingsStatus: TextView
    /**
     * Emptied on logout so project data from the old session is not reused.
     */
    private var cachedApiProjects: List<ApiProject> = emptyList()

    @SuppressLint("SetTextI18n")
    private fun showAccountSheet() {
        val sheet = BottomSheetDialog(this)
        val v = layoutInflater.inflate(R.layout.sheet_account, null)
        sheet.setContentView(v)
        val txtStatus = v.findViewById<TextView>(R.id.txtAccountStatus)
        val txtServerUrl = v.findViewById<TextView>(R.id.txtAccountServerUrl)
        val btnLogin = v.findViewById<MaterialButton>(R.id.btnSheetLogin)
        val btnLogout = v.findViewById<MaterialButton>(R.id.btnSheetLogout)
        val btnPwd = v.findViewById<MaterialButton>(R.id.btnSheetChangePassword)
        val txtDevice = v.findViewById<TextView>(R.id.txtAccountDevice)
        val txtSync = v.findViewById<TextView>(R.id.txtAccountLastSync)
        val switchBio = v.findViewById<SwitchMaterial>(R.id.switchBiometricLock)
        val txtVersion = v.findViewById<TextView>(R.id.txtSheetVersion)
        txtVersion.text = getString(R.string.app_version_line, "2.1.11")

        // Updates the login state, buttons, server, device and last-sync lines of the sheet.
        fun refreshStatus(
            txtStatus: TextView,
            btnLogin: MaterialButton,
            btnLogout: MaterialButton,
            btnPwd: MaterialButton,
            txtServerUrl: TextView,
            txtDevice: TextView,
            txtSync: TextView,
        ) {
            // The user counts as logged in only when the stored token is non-blank; the display
            // name falls back to "?" when blank.
            val loggedIn = FolderPrefs.getApiToken(this).isNotBlank()
            val wpOnly = FolderPrefs.isWochenplanungOnly(this)
            val name = FolderPrefs.getApiDisplayName(this)
            txtStatus.text = if (loggedIn) {
                getString(R.string.account_logged_in, name.ifBlank { "?" })
            } else {
                getString(R.string.account_logged_out)
            }
            btnLogin.visibility = if (loggedIn) View.GONE else View.VISIBLE
            btnLogout.visibility = if (loggedIn) View.VISIBLE else View.GONE
            // Change-password needs a session that is not in Wochenplanung-only mode.
            btnPwd.visibility = if (loggedIn && !wpOnly) View.VISIBLE else View.GONE
            val apiUrl = FolderPrefs.getApiBaseUrl(this)
            txtServerUrl.visibility = if (loggedIn && apiUrl.isNotBlank()) View.VISIBLE else View.GONE
            // The URL line is shown only when logged in with a non-blank URL, which matches the
            // visibility rule just above.
            if (loggedIn && apiUrl.isNotBlank()) {
                txtServerUrl.text = getString(R.string.account_server_url_line, apiUrl)
            }
            txtDevice.text = getString(
                R.string.account_device_line,
                DeviceInstall.displayName(this).ifBlank { "–" })
            val lastSync = FolderPrefs.getLastAppointmentSyncAt(this)
            // A timestamp of 0 or less means no sync yet; otherwise the epoch millis are formatted
            // with the German day-first pattern, e.g. "05.03.2024 14:07".
            txtSync.text = if (lastSync > 0) {
                val df = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
                getString(R.string.account_sync_line, df.format(Date(lastSync)))
            } else {
                getString(R.string.account_sync_never)
            }
        }

        // The stored state is applied before the listener is attached, so this initial setting
        // does not write prefs or change the unlock flag.
        switchBio.isChecked = FolderPrefs.isBiometricLock(this)
        refreshStatus(txtStatus, btnLogin, btnLogout, btnPwd, txtServerUrl, txtDevice, txtSync)

        switchBio.setOnCheckedChangeListener { _, isChecked ->
            FolderPrefs.setBiometricLock(this, isChecked)
            if (!isChecked) biometricUnlockedThisProcess = true
        }

        btnLogin.setOnClickListener {
            // The sheet is closed before the login flow starts, so the two do not overlap.
            sheet.dismiss()
            startLoginFlow()
        }
        btnLogout.setOnClickListener {
            // After the session is cleared, the project cache, badges, stored KFZ reminder count
            // and hub tiles are reset in turn, and the app returns to the hub home view.
            logoutApiSession()
            cachedApiProjects = emptyList()
            refreshCallerIdStatus()
            // Redraws the still-open sheet in its logged-out state, with Login shown and Logout
            // and password hidden.
            refreshStatus(txtStatus, btnLogin, btnLogout, btnPwd, txtServerUrl, txtDevice, txtSync)
            updateToolbarProfileButton()
            applyOfficeModeUi()
            setWpNavBadgeVisible(false)
            setHubWpBannerVisible(false)
            applyInboxBadge(0)
            applyKfzBadge(0)
            FolderPrefs.setKfzReminderCount(this, 0)
            refreshHubTiles()
            showHubHome()
            toast(getString(R.string.caller_id_api_logout))
        }
        btnPwd.setOnClickListener {
            sheet.dismiss()
            showChangePasswordDialog()
        }
        v.findViewById<MaterialButton>(R.id.btnSheetOpenSettings).setOnClickListener {
            sheet.dismiss()
            openAppSettings(0)
        }

        sheet.setOnDismissListener {
            // If caller setup was started but the sheet is closed without a login, the pending
            // flag is dropped and the caller-ID status is redrawn.
            if (callerSetupPending && FolderPrefs.getApiToken(this).isEmpty()) {
                callerSetupPending = false
                refreshCallerIdStatus()
            }
        }
        sheet.show()
    }

    /**
     * Needs at least 8 characters with a lowercase letter, an uppercase letter, a digit and a
     * non-alphanumeric character; "Abcdef1!" passes, "abcdef1!" fails for lack of an uppercase
     * letter.
     */
    private fun isStrongPassword(pwd: String) =
        pwd.length >= 8 && pwd.any { it.isLowerCase() } && pwd.any { it.isUpperCase() } &&
            pwd.any { it.isDigit() } && pwd.any { !it.isLetterOrDigit() }

    /**
     * In forced mode the dialog cannot be cancelled and has no Cancel button; currentPassword,
     * when given, spares the user from typing the old password again.
     */
    private fun showChangePasswordDialog(
        forced: Boolean = false,
        currentPassword: String? = null,
    ) {
        val apiUrl = FolderPrefs.getApiBaseUrl(this)
        val token = FolderPrefs.getApiToken(this)
        // Without both URL and token no request can be made, so a hint is shown and no dialog
        // opens.
        if (apiUrl.isBlank() || token.isBlank()) {
            toast(getString(R.string.caller_id_need_login))
            return
        }
        // These padding values are raw pixels, because setPadding takes pixels.
        val pad = 48
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, 24, pad, 8)
        }
        // The old password comes from the argument first, then from a stored pending setup
        // password; empty strings count as absent.
        val currentFromLogin = currentPassword?.takeIf { it.isNotEmpty() }
            ?: FolderPrefs.getPendingSetupPassword(this).takeIf { it.isNotEmpty() }
        // The current-password field is hidden only in forced mode and only when the old password
        // is already known.
        val hideCurrentField = forced && !currentFromLogin.isNullOrEmpty()

        val edtCurrent = EditText(this).apply { hint = getString(R.string.account_pwd_current); inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD; visibility = if (hideCurrentField) View.GONE else View.VISIBLE }
        val edtNew = EditText(this).apply { hint = getString(R.string.account_pwd_new); inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val edtConfirm = EditText(this).apply { hint = getString(R.string.account_pwd_confirm); inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val txtHint = TextView(this).apply {
            text = getString(if (forced) R.string.account_pwd_hint_forced else R.string.account_pwd_hint)
            setTextColor(getColor(R.color.nd_muted))
            textSize = 12f
            setPadding(0, 12, 0, 0)
        }
        // A hidden field is not added to the layout at all.
        if (edtCurrent.visibility == View.VISIBLE) layout.addView(edtCurrent)
        layout.addView(edtNew)
        layout.addView(edtConfirm)
        layout.addView(txtHint)

        // The positive button gets a null listener here and is wired in the show listener, so
        // failed checks leave the dialog open.
        val builder = AlertDialog.Builder(this)
            .setTitle(if (forced) R.string.account_change_password_forced else R.string.account_change_password)
            .setView(layout)
            .setCancelable(!forced)
            .setPositiveButton(android.R.string.ok, null)
        if (!forced) {
            builder.setNegativeButton(android.R.string.cancel, null)
        }
        val dialog = builder.create()
        if (forced) forcePasswordDialogShowing = true
        dialog.setOnDismissListener { if (forced) forcePasswordDialogShowing = false }
        dialog.setOnShowListener {
            // Replacing the button's click handler after show stops the automatic dismiss; only a
            // successful change closes the dialog.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // A typed value takes priority; an empty field falls back to the password known
                // from login.
                val current = edtCurrent.text?.toString()?.trim().orEmpty().ifEmpty { currentFromLogin.orEmpty() }
                val newPwd = edtNew.text?.toString()?.trim().orEmpty()
                val confirm = edtConfirm.text?.toString()?.trim().orEmpty()
                if (current.isEmpty()) {
                    toast(getString(R.string.account_pwd_current_required))
                    return@setOnClickListener
                }
                if (!isStrongPassword(newPwd)) {
                    toast(getString(R.string.account_pwd_too_weak))
                    return@setOnClickListener
                }
                if (newPwd != confirm) {
                    toast(getString(R.string.account_pwd_mismatch))
                    return@setOnClickListener
                }
                // Disabled to block double submits; every failure path below enables it again.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                lifecycleScope.launch {
                    try {
                        // The network call runs on IO; the result is read with
                        // optBoolean/optString, so missing keys yield false or an empty string.
                        val res = withContext(Dispatchers.IO) {
                            HCloudClient.changePassword(apiUrl, token, current, newPwd)
                        }
                        if (res.optBoolean("success")) {
                            val newToken = res.optString("token")
                            val displayName = FolderPrefs.getApiDisplayName(this@MainActivity)
                            // If the server sends no new token, the old one is kept.
                            val tokenToSave = newToken.ifBlank { token }
                            // The session is rewritten with the same URL, name and Wochenplanung
                            // flag, changing only the token.
                            FolderPrefs.setSession(
                                this@MainActivity,
                                apiUrl,
                                tokenToSave,
                                displayName,
                                wochenplanungOnly = FolderPrefs.isWochenplanungOnly(this@MainActivity),
                            )
                            FolderPrefs.setPasswordChangeRequired(this@MainActivity, false)
                            // In forced mode the pending setup password is kept, and it is
                            // overwritten just below.
                            if (!forced) {
                                FolderPrefs.clearPendingSetupPassword(this@MainActivity)
                            }
                            // The server's value is preferred; in forced mode it falls back to the
                            // new password, and otherwise it may be null, in which case nothing is
                            // saved.
                            val webNewPwd = res.optString("webNewPassword").takeIf { it.isNotBlank() }
                                ?: if (forced) newPwd else null
                            webNewPwd?.let { FolderPrefs.savePendingSetupPassword(this@MainActivity, it) }
                            dialog.dismiss()
                            refreshCallerIdStatus()
                            updateToolbarProfileButton()
                            // A forced change ends with the copy dialog for the new password
                            // instead of a toast.
                            if (forced) showSetupPasswordCopyDialog(webNewPwd)
                            else toast(getString(R.string.account_pwd_changed))
                        } else {
                            toast(getString(R.string.account_pwd_change_failed, res.optString("error", "?")))
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                        }
                    } catch (_: SocketTimeoutException) {
                        toast(getString(R.string.msg_import_timeout))
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                    } catch (e: Exception) {
                        toast(getString(R.string.account_pwd_change_failed, e.message ?: "?"))
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                    }
                }
            }
        }
        dialog.show()
    }
}
