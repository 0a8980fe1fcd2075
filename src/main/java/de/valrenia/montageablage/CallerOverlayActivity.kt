/*
 * Shows a full-screen caller card over the lock screen, filled from the extras that
 * CallerIdNotifier puts into its intent. Blank lines are hidden. Accept and decline appear only
 * for real calls, and a folder button appears only when a folder uri was given. The card cancels
 * the caller notification on create and on destroy, finishes itself after AUTO_DISMISS_MS, and
 * rebuilds itself when a new intent arrives.
 */
package de.valrenia.montageablage

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.button.MaterialButton

class CallerOverlayActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_NUMBER = "number"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CONTACT_NAME = "contact_name"
        const val EXTRA_PROJECT = "project"
        const val EXTRA_ANSCHLUSS = "anschluss"
        const val EXTRA_URI = "folder_uri"
        const val EXTRA_TEST = "is_test"
        /**
         * This matches the 45 s timeout of the real-call notification.
         */
        private const val AUTO_DISMISS_MS = 45_000L
    }

    /**
     * The main-thread handler drives auto-dismiss. onDestroy removes the runnable so that finish
     * is not called later on a destroyed activity.
     */
    private val dismissHandler = Handler(Looper.getMainLooper())
    private val dismissRunnable = Runnable { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // setShowWhenLocked needs API 27 or later. The window flags below cover older versions,
        // and KEEP_SCREEN_ON keeps the display lit while the card is visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        )
        // A false value keeps the status bar icons in their light colour.
        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightStatusBars = false

        setContentView(R.layout.activity_caller_overlay)
        UiInsets.apply(this, findViewById(R.id.callerRoot), null)

        val number = intent.getStringExtra(EXTRA_NUMBER).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        // contactName is trimmed here because it drives the fallback check and the browse title.
        // bindLine trims the other lines itself.
        val contactName = intent.getStringExtra(EXTRA_CONTACT_NAME).orEmpty().trim()
        val project = intent.getStringExtra(EXTRA_PROJECT).orEmpty()
        val anschluss = intent.getStringExtra(EXTRA_ANSCHLUSS).orEmpty()
        val folderUri = intent.getStringExtra(EXTRA_URI).orEmpty()
        val isTest = intent.getBooleanExtra(EXTRA_TEST, false)

        findViewById<TextView>(R.id.txtCallerBadge).text = getString(
            if (isTest) R.string.caller_id_overlay_label_test else R.string.caller_id_overlay_label
        )

        bindLine(R.id.txtCallerProject, project)
        bindLine(R.id.txtCallerAnschluss, anschluss)
        // The fallback applies only when title is also blank. With everything blank, the address
        // line shows the unknown-caller text. With project "P" and a blank title, the address line
        // is hidden.
        val addressFallback = if (project.isBlank() && anschluss.isBlank() && contactName.isBlank()) {
            getString(R.string.caller_id_unknown_title)
        } else {
            ""
        }
        bindLine(R.id.txtCallerAddress, title, addressFallback)
        bindLine(R.id.txtCallerName, contactName)
        findViewById<TextView>(R.id.txtCallerNumber).text = number

        val actionsRow = findViewById<android.view.View>(R.id.rowCallerActions)
        // A test has no real ringing call, so the accept and decline buttons are hidden.
        if (isTest) {
            actionsRow.visibility = android.view.View.GONE
        } else {
            actionsRow.visibility = android.view.View.VISIBLE
            findViewById<MaterialButton>(R.id.btnCallerAccept).setOnClickListener {
                CallActions.acceptRinging(this)
                // The notification is cancelled before finishing, so its buttons cannot act a
                // second time.
                CallerIdNotifier.cancel(this)
                finish()
            }
            findViewById<MaterialButton>(R.id.btnCallerDecline).setOnClickListener {
                CallActions.declineRinging(this)
                CallerIdNotifier.cancel(this)
                finish()
            }
        }
        // Dismiss only closes the card and leaves the call untouched.
        findViewById<MaterialButton>(R.id.btnCallerDismiss).setOnClickListener { finish() }

        val openBtn = findViewById<MaterialButton>(R.id.btnCallerOpen)
        if (folderUri.isNotBlank()) {
            openBtn.visibility = android.view.View.VISIBLE
            openBtn.setOnClickListener {
                val uri = Uri.parse(folderUri)
                // The title uses the same chain as the notifier: name, then title, then the
                // generic browse title.
                val browseTitle = contactName.ifBlank { title }.ifBlank {
                    getString(R.string.browse_title)
                }
                startActivity(
                    FolderBrowseActivity.intent(this, uri, browseTitle, "")
                )
                finish()
            }
        } else {
            openBtn.visibility = android.view.View.GONE
        }

        // The notification is cancelled once the card is on screen, so the card alone represents
        // the call until the timer or a button closes it.
        dismissHandler.postDelayed(dismissRunnable, AUTO_DISMISS_MS)
        CallerIdNotifier.cancel(this)
    }

    /**
     * The value is trimmed and replaced by fallback when blank. If it is still blank, the view is
     * hidden. Example: "  " with no fallback hides the view.
     */
    private fun bindLine(viewId: Int, value: String, fallback: String = "") {
        val view = findViewById<TextView>(viewId)
        val text = value.trim().ifBlank { fallback }
        if (text.isBlank()) {
            view.visibility = android.view.View.GONE
        } else {
            view.visibility = android.view.View.VISIBLE
            view.text = text
        }
    }

    /**
     * setIntent followed by recreate makes onCreate read the new extras. onDestroy clears the old
     * timer, and a new one is posted.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        recreate()
    }

    /**
     * Clearing the pending finish and cancelling again covers closing by timer, by back press or
     * by recreate.
     */
    override fun onDestroy() {
        dismissHandler.removeCallbacks(dismissRunnable)
        CallerIdNotifier.cancel(this)
        super.onDestroy()
    }
}
