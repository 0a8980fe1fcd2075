/*
 * Runs the activity's login flows and the caller-ID project picker. The confirm handler splits
 * into two paths: a guest login with kuerzel and PIN, or a device login with username and
 * password. A device login can hand off to a two-factor dialog, whose code goes to submitCode.
 * Every network call runs on the single-thread ioExecutor and returns to the UI through
 * runOnUiThread before showing toasts, saving login data or starting a sync. A failed 2FA check
 * opens the dialog again with the same pending token. The project dialog fetches projects with the
 * saved token, caches them and passes the user's checked choices to
 * confirmConfirmCallerIdProjects.
 */
package de.valrenia.montageablage

import android.content.ClipboardManager
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * Must be assigned before showCallerIdProjectsDialog reads it, because reading a lateinit
     * property earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var edtApiBaseUrl: EditText
    /**
     * Set during device login so that submitCode can fall back to it when the device name it
     * receives is blank.
     */
    private var pendingLoginDeviceName = ""
    /**
     * Replaced only when a fetch returns a non-empty list, so a failed fetch keeps the previous
     * projects.
     */
    private var cachedApiProjects: List<ApiProject> = emptyList()
    /**
     * A single worker thread, so login, 2FA verification and project fetches never overlap and run
     * in the order they were submitted.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Anmelde-Dialog: Zweig je nach gewähltem Login-Tab bestätigen */
    private fun handleLoginDialogConfirm(
        modeGroup: MaterialButtonToggleGroup,
        edtLoginKuerzel: TextInputEditText,
        edtLoginPin: TextInputEditText,
        edtLoginUsername: TextInputEditText,
        edtLoginDeviceName: TextInputEditText,
        edtLoginPassword: TextInputEditText,
        base: String,
        dialog: AlertDialog,
    ) {
        // Only the guest tab takes this path; any other checked button falls through to the device
        // login below.
        if (modeGroup.checkedButtonId == R.id.btnLoginModeGuest) {
            val kuerzel = edtLoginKuerzel.text?.toString()?.trim().orEmpty()
            val pin = edtLoginPin.text?.toString()?.trim().orEmpty()
            if (kuerzel.isEmpty()) {
                toast(getString(R.string.wp_login_kuerzel))
                return
            }
            // matches() needs the whole string to be 4 to 6 digits: "12345" passes, while "123" or
            // "12a4" only shows the PIN hint.
            if (!pin.matches(Regex("\\d{4,6}"))) {
                toast(getString(R.string.wp_login_pin))
                return
            }
            // The dialog is closed before the request starts, so wrong credentials are reported
            // only by a toast.
            dialog.dismiss()
            ioExecutor.execute {
                val result = NetDateApiClient.loginWochenplanung(
                    base,
                    kuerzel,
                    pin,
                    DeviceInstall.userAgent(this),
                )
                runOnUiThread {
                    if (result.success && result.token != null) {
                        // Guest logins are stored under "wp:" plus the kuerzel, e.g. "wp:AB",
                        // while device logins store the plain username.
                        saveLoginResult(result, "wp:$kuerzel")
                        val name = FolderPrefs.getApiDisplayName(this).ifBlank { kuerzel }
                        toast(getString(R.string.caller_id_api_logged_in, name))
                    } else {
                        toast(result.error ?: getString(R.string.caller_id_sync_fail, "?"))
                    }
                }
            }
            // Without this return the guest path would go on into device-name validation and a
            // second login.
            return
        }
        val deviceName = edtLoginDeviceName.text?.toString()?.trim().orEmpty()
        // Username and password are sent untrimmed, unlike the device name and the guest fields.
        val username = edtLoginUsername.text?.toString() ?: ""
        val password = edtLoginPassword.text?.toString().orEmpty()
        // The length is checked after trimming, so " A " becomes "A" and is rejected.
        if (deviceName.length < 2) {
            toast(getString(R.string.device_name_required))
            return
        }
        pendingLoginDeviceName = deviceName
        DeviceInstall.setDisplayName(this, deviceName)
        // The saved base URL wins; the base argument is used only when nothing is saved.
        val loginBase = NetDateApiClient.normalizeBaseUrl(
            FolderPrefs.getApiBaseUrl(this).ifBlank { base },
        )
        // A blank stored setup token becomes null, so login gets no token rather than an empty
        // string.
        val pendingToken = FolderPrefs.getPendingSetupToken(this).ifBlank { null }
        dialog.dismiss()
        ioExecutor.execute {
            val result = NetDateApiClient.login(
                loginBase,
                username,
                password,
                DeviceInstall.userAgent(this),
                DeviceInstall.id(this),
                deviceName,
                pendingToken,
            )
            runOnUiThread {
                when {
                    // This case is checked first, so a result that both requires 2FA and has a
                    // token opens the dialog. loginBase is passed on so that verification goes to
                    // the same server.
                    result.requires2fa && result.pendingToken != null -> {
                        showApi2faDialog(loginBase, result.pendingToken!!, username, deviceName)
                    }
                    result.success && result.token != null -> {
                        saveLoginResult(result, username)
                        val name = FolderPrefs.getApiDisplayName(this).ifBlank { username }
                        toast(getString(R.string.caller_id_api_logged_in, name))
                        refreshCallerIdStatus()
                        runNetDateAppointmentSync(true)
                    }
                    else -> toast(
                        result.error ?: getString(R.string.caller_id_sync_fail, "?"),
                    )
                }
            }
        }
    }

    /** Zwei-Faktor-Dialog; akzeptiert Codes mit 6–8 Ziffern */
    private fun showApi2faDialog(
        base: String,
        pendingToken: String,
        username: String,
        deviceName: String,
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_2fa, null)
        val edtCode = dialogView.findViewById<TextInputEditText>(R.id.edt2faCode)
        val btnPaste = dialogView.findViewById<MaterialButton>(R.id.btn2faPaste)
        // The positive button gets no listener here; its real handler is attached in the show
        // listener, so an invalid code does not trigger AlertDialog's automatic dismiss.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton(R.string.caller_id_2fa_confirm, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        // Keeps digits only and at most eight of them: "12 34-56" becomes "123456", and a 10-digit
        // paste keeps its first 8.
        fun digitsOnly(raw: String): String =
            raw.filter { it.isDigit() }.take(8)

        // Returns true if the clipboard contained digits that were inserted
        fun pasteFromClipboard(): Boolean {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            // Only the first clip item is read; an empty or missing clipboard gives "", which
            // leads to the empty-paste toast.
            val clip = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
            val raw = clip?.coerceToText(this)?.toString().orEmpty()
            val digits = digitsOnly(raw)
            if (digits.isEmpty()) {
                toast(getString(R.string.caller_id_2fa_paste_empty))
                return false
            }
            edtCode.setText(digits)
            edtCode.setSelection(digits.length)
            toast(getString(R.string.caller_id_2fa_paste_ok))
            return true
        }

        btnPaste.setOnClickListener {
            // A paste with at least six digits submits at once; shorter pastes wait for manual
            // confirmation.
            if (pasteFromClipboard() && digitsOnly(edtCode.text?.toString().orEmpty()).length >= 6) {
                submitCode(edtCode, base, pendingToken, username, deviceName, dialog)
            }
        }
        edtCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val cleaned = digitsOnly(s?.toString().orEmpty())
                // setText fires this watcher again, but on that second pass the text is already
                // clean, so the recursion stops after one round.
                if (cleaned != s?.toString()) {
                    edtCode.setText(cleaned)
                    edtCode.setSelection(cleaned.length)
                }
                // This only ever enables the button; shorter input leaves its state unchanged.
                if (cleaned.length >= 6) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                }
            }
        })
        edtCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitCode(edtCode, base, pendingToken, username, deviceName, dialog)
                true
            } else {
                false
            }
        }

        // getButton returns the button only after the dialog is shown, which is why the click
        // handler is attached here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                submitCode(edtCode, base, pendingToken, username, deviceName, dialog)
            }
            edtCode.requestFocus()
        }
        dialog.show()
    }

    private fun submitCode(
        edtCode: TextInputEditText,
        base: String,
        pendingToken: String,
        username: String,
        deviceName: String,
        dialog: AlertDialog,
    ) {
        // This repeats digitsOnly because that helper is local to showApi2faDialog.
        val code = edtCode.text?.toString().orEmpty().filter { it.isDigit() }.take(8)
        if (code.length < 6) {
            toast(getString(R.string.caller_id_2fa_hint))
            return
        }
        dialog.dismiss()
        // Read on the UI thread before the request is queued, then passed as the previous setup
        // token.
        val previousToken = FolderPrefs.getPendingSetupToken(this).ifBlank { null }
        ioExecutor.execute {
            val result = NetDateApiClient.verify2fa(
                base,
                pendingToken,
                code,
                DeviceInstall.userAgent(this),
                DeviceInstall.id(this),
                deviceName.ifBlank {
                    // The device name falls back in order: the argument, then the name saved at
                    // login, then the stored display name.
                    pendingLoginDeviceName.ifBlank { DeviceInstall.displayName(this) }
                },
                previousToken,
            )
            runOnUiThread {
                if (result.success && result.token != null) {
                    saveLoginResult(result, username)
                    val name = FolderPrefs.getApiDisplayName(this).ifBlank { username }
                    toast(getString(R.string.caller_id_api_logged_in, name))
                    refreshCallerIdStatus()
                    runNetDateAppointmentSync(true)
                } else {
                    toast(result.error ?: getString(R.string.caller_id_sync_fail, "2FA"))
                    // On failure a new dialog opens with the same pending token, and the
                    // previously typed code is lost.
                    showApi2faDialog(base, pendingToken, username, deviceName)
                }
            }
        }
    }

    private fun showCallerIdProjectsDialog() {
        // A non-empty text field wins; only an empty field falls back to the saved URL, and
        // whitespace is left to normalizeBaseUrl.
        val base = NetDateApiClient.normalizeBaseUrl(
            edtApiBaseUrl.text?.toString().orEmpty().ifEmpty { FolderPrefs.getApiBaseUrl(this) },
        )
        val token = FolderPrefs.getApiToken(this)
        if (base.isEmpty()) {
            toast(getString(R.string.caller_id_need_url))
            return
        }
        if (token.isEmpty()) {
            toast(getString(R.string.caller_id_need_login))
            return
        }
        ioExecutor.execute {
            val (projects, error) = NetDateApiClient.fetchProjects(
                base,
                token,
                DeviceInstall.userAgent(this),
            )
            runOnUiThread {
                // An empty list counts as failure even without an error message, and the toast
                // then names "Projekte".
                if (projects.isEmpty()) {
                    toast(
                        error ?: getString(R.string.caller_id_sync_fail, "Projekte"),
                    )
                    return@runOnUiThread
                }
                cachedApiProjects = projects
                val labels = projects.map { it.name }.toTypedArray()
                val selected = FolderPrefs.getCallerIdProjectIds(this)
                // The listener below changes this array in place, and the OK handler passes the
                // final state to confirmCallerIdProjects.
                val checked = projects.map { it.id in selected }.toBooleanArray()
                AlertDialog.Builder(this)
                    .setTitle(R.string.caller_id_projects_title)
                    .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                        checked[which] = isChecked
                    }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        confirmCallerIdProjects(projects, checked)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }
}
