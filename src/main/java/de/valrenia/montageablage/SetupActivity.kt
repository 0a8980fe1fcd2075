/*
 * Runs first-time setup on one screen: it collects a file prefix, an archive folder name and,
 * optionally, a base folder picked through the system document-tree picker, then starts
 * MainActivity. onCreate fills the fields from FolderPrefs and wires three buttons. Picking a
 * folder stores its URI and clears the "no folder" flag. Skip sets that flag. Done requires a
 * folder unless the flag was already set. Both Skip and Done end in finishSetup, which saves the
 * fields, creates the archive subfolder when a base exists, and hands over to MainActivity.
 */
package de.valrenia.montageablage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.button.MaterialButton

/**
 * Erstinbetriebnahme: Dateipräfix, Archiv-Ordnername und optional ein fester
 * SAF-Basisordner — kompakt auf einem Bildschirm (Splash → Einstellungen → Montageablage).
 */
class SetupActivity : AppCompatActivity() {

    private lateinit var txtBase: TextView
    private lateinit var txtHint: TextView
    private lateinit var edtPrefix: EditText
    private lateinit var edtArchive: EditText

    /**
     * Registered as a property initializer so the launcher exists before the activity starts. A
     * null URI means the picker was cancelled, so only the hint changes and stored prefs stay as
     * they were.
     */
    private val pickTree: ActivityResultLauncher<Uri?> = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) {
            txtHint.setText(R.string.setup_need_base)
            return@registerForActivityResult
        }
        FolderHelper.takePersistablePermission(
            this,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        FolderPrefs.setBaseUri(this, uri)
        // Choosing a real folder cancels any earlier decision to skip the folder.
        FolderPrefs.setSetupAllowNoFolder(this, false)
        txtBase.text = FolderHelper.displayNameForTree(this, uri)
        txtHint.setText(R.string.setup_base_ok)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the splashscreen library
        // requires.
        installSplashScreen()
        AppTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        showBrandSplashOverlay()

        UiInsets.apply(this, findViewById(R.id.setupRoot))

        txtBase = findViewById(R.id.txtSetupBase)
        txtHint = findViewById(R.id.txtSetupHint)
        edtPrefix = findViewById(R.id.edtSetupPrefix)
        edtArchive = findViewById(R.id.edtSetupArchive)

        val btnPick = findViewById<MaterialButton>(R.id.btnSetupPickBase)
        val btnSkip = findViewById<MaterialButton>(R.id.btnSetupSkipFolder)
        val btnDone = findViewById<MaterialButton>(R.id.btnSetupDone)

        edtPrefix.setText(FolderPrefs.getDayPrefix(this))
        edtArchive.setText(FolderPrefs.getArchiveFolderName(this))

        FolderPrefs.getBaseUri(this)?.let { uri ->
            txtBase.text = FolderHelper.displayNameForTree(this, uri)
        }

        btnPick.setOnClickListener { pickTree.launch(null) }

        btnSkip.setOnClickListener {
            FolderPrefs.setSetupAllowNoFolder(this, true)
            finishSetup(requireFolder = false)
        }

        btnDone.setOnClickListener { finishSetup(requireFolder = true) }
    }

    private fun finishSetup(requireFolder: Boolean) {
        // A null field text is stored as an empty string.
        FolderPrefs.setDayPrefix(this, edtPrefix.text?.toString() ?: "")
        FolderPrefs.setArchiveFolderName(this, edtArchive.text?.toString() ?: "")

        // Done is blocked only when there is no base and the skip flag is not set. For example,
        // after an earlier Skip, Done passes even without a folder.
        if (requireFolder && !FolderPrefs.hasFolderBase(this) && !FolderPrefs.isSetupAllowNoFolder(this)) {
            txtHint.setText(R.string.setup_need_base)
            Toast.makeText(this, R.string.setup_need_base, Toast.LENGTH_SHORT).show()
            return
        }

        if (FolderPrefs.hasFolderBase(this)) {
            FolderPrefs.setSetupAllowNoFolder(this, false)
            FolderPrefs.getBaseUri(this)?.let { base ->
                val archive = FolderPrefs.getArchiveFolderName(this)
                DocumentFile.fromTreeUri(this, base)?.let { root ->
                    FolderHelper.ensureChildDirectory(root, archive)
                }
            }
        }

        startActivity(
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Inside apply, `intent` resolves to this activity's own intent, so any incoming
                // data URI is passed on to MainActivity.
                intent?.data?.let { data = it }
            },
        )
        finish()
    }
}
