/*
 * Shows a matched incoming caller in two ways at once: it starts CallerOverlayActivity directly
 * and posts a call-style notification whose tap and full-screen intent open the same overlay.
 * ensureChannel must run before posting, and both showTest and showIncomingMatch call it
 * themselves. Every notification uses the single id NOTIF_ID, so a new match replaces the previous
 * one. cancel removes that notification, and the overlay calls it as soon as it is created.
 */
package de.valrenia.montageablage

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

object CallerIdNotifier {
    /**
     * Android fixes a channel's importance and sound once the channel exists, so changed settings
     * below reach existing installs only under a different ID.
     */
    const val CHANNEL_ID = "netdate_caller_id_v2"
    /**
     * One id is shared by notify and cancel, and it is the base for the PendingIntent request
     * codes below.
     */
    private const val NOTIF_ID = 4201

    fun ensureChannel(ctx: Context) {
        // If the service is unavailable, the method returns without creating anything.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so repeated calls are cheap and do not overwrite
        // settings the user changed.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            ctx.getString(R.string.caller_id_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = ctx.getString(R.string.caller_id_channel_desc)
            setShowBadge(false)
            enableVibration(true)
            enableLights(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // The channel plays no sound, so alerting relies on vibration and lights only.
            setSound(null, null)
        }
        nm.createNotificationChannel(ch)
    }

    /** Eigenständige Anzeige ohne Telefonie-Receiver (z. B. zum Testen). */
    fun showTest(ctx: Context) {
        ensureChannel(ctx)
        val app = ctx.applicationContext
        // With an index entry, the test uses real data: a blank name or project is replaced by
        // test strings, while the title, anschluss and uri pass through unchanged.
        val first = PhoneIndex.firstEntry(app)
        if (first != null) {
            val number = first.key
            val title = first.title
            val name = first.contactName
            val project = first.project
            val anschluss = first.anschluss
            val uri = first.uri
            val safeName = name.ifBlank { app.getString(R.string.caller_id_test_name) }
            val safeProject = project.ifBlank { app.getString(R.string.caller_id_test_project) }
            showIncomingMatch(
                app,
                number = number,
                title = title,
                contactName = safeName,
                project = safeProject,
                anschluss = anschluss,
                folderUri = uri,
                isTest = true
            )
            return
        }
        // With no entry, every value comes from resources and folderUri is empty, so the overlay
        // hides its open button.
        showIncomingMatch(
            app,
            number = app.getString(R.string.caller_id_test_number),
            title = app.getString(R.string.caller_id_test_address),
            contactName = app.getString(R.string.caller_id_test_name),
            project = app.getString(R.string.caller_id_test_project),
            anschluss = app.getString(R.string.caller_id_test_anschluss),
            folderUri = "",
            isTest = true
        )
    }

    fun showIncomingMatch(
        ctx: Context,
        number: String,
        title: String,
        contactName: String,
        project: String,
        anschluss: String,
        folderUri: String,
        isTest: Boolean = false
    ) {
        ensureChannel(ctx)
        val app = ctx.applicationContext

        // This one intent serves both the direct start and the content and full-screen
        // PendingIntent. NEW_TASK is required when starting from the application context, and
        // CLEAR_TOP with SINGLE_TOP deliver a new match to a running overlay through onNewIntent
        // instead of stacking a second one.
        val overlayIntent = Intent(app, CallerOverlayActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION
            )
            putExtra(CallerOverlayActivity.EXTRA_NUMBER, number)
            putExtra(CallerOverlayActivity.EXTRA_TITLE, title)
            putExtra(CallerOverlayActivity.EXTRA_CONTACT_NAME, contactName)
            putExtra(CallerOverlayActivity.EXTRA_PROJECT, project)
            putExtra(CallerOverlayActivity.EXTRA_ANSCHLUSS, anschluss)
            putExtra(CallerOverlayActivity.EXTRA_URI, folderUri)
            putExtra(CallerOverlayActivity.EXTRA_TEST, isTest)
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a later call shows the new caller's data.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val openPi = PendingIntent.getActivity(
            app,
            NOTIF_ID,
            overlayIntent,
            flags
        )
        // Accept and decline use separate request codes and actions so that each button keeps its
        // own PendingIntent.
        val acceptPi = PendingIntent.getBroadcast(
            app,
            NOTIF_ID + 3,
            Intent(app, CallActionReceiver::class.java).setAction("de.valrenia.montageablage.CALL_ACCEPT"),
            flags
        )
        // A test notification sends a dismiss action instead of decline, so no real call is
        // rejected.
        val declinePi = PendingIntent.getBroadcast(
            app,
            NOTIF_ID + 2,
            Intent(app, CallActionReceiver::class.java).setAction(
                if (isTest) "de.valrenia.montageablage.CALL_DISMISS" else "de.valrenia.montageablage.CALL_DECLINE"
            ),
            flags
        )

        // Name chain: a blank contactName falls back to title, and a blank title to the
        // unknown-caller string. Example: contactName "" and title "X" gives "X".
        val caller = contactName.ifBlank { title }.ifBlank {
            app.getString(R.string.caller_id_unknown_title)
        }
        // Only non-blank parts are kept, so no empty separators appear in the text.
        val detailParts = buildList {
            if (anschluss.isNotBlank()) add(anschluss)
            if (project.isNotBlank()) add(project)
        }
        // Example: number "123" with a blank anschluss and project "P" gives "123 · P", and with
        // both blank it gives just "123".
        val detailLine = buildString {
            append(number)
            if (detailParts.isNotEmpty()) append(" · ").append(detailParts.joinToString(" · "))
        }
        val badge = app.getString(
            if (isTest) R.string.caller_id_overlay_label_test else R.string.caller_id_overlay_label
        )
        // CallStyle needs a Person for the caller.
        val caller_ = Person.Builder()
            .setName(caller)
            .setImportant(true)
            .build()

        // A real call is ongoing and cannot be swiped away, and it times out after 45 s, the same
        // as the overlay's auto-dismiss. A test call times out after 60 s.
        val builder = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(badge)
            .setContentText("$caller · $detailLine")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOngoing(!isTest)
            .setTimeoutAfter(if (isTest) 60_000L else 45_000L)
            .setContentIntent(openPi)
            .setFullScreenIntent(openPi, true)
            .setDefaults(Notification.DEFAULT_VIBRATE)

        // CallStyle is used here only from API 31 on. In a test, its answer button opens the
        // overlay instead of broadcasting accept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    caller_,
                    declinePi,
                    if (isTest) openPi else acceptPi
                )
            )
        } else {
            // Older versions get an expanded text block with the caller, details and badge.
            builder.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("$caller\n$detailLine\n$badge")
            )
        }

        val notification = builder.build()

        // Direkt aufs Display holen, zusätzlich zur Benachrichtigung.
        try {
            app.startActivity(overlayIntent)
        } catch (_: Exception) {
        }

        // A SecurityException from notify is swallowed, so the method then ends without a
        // notification.
        try {
            NotificationManagerCompat.from(app).notify(NOTIF_ID, notification)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Exceptions are swallowed, so this may be called repeatedly, including when nothing is shown.
     */
    fun cancel(ctx: Context) {
        try {
            NotificationManagerCompat.from(ctx.applicationContext).cancel(NOTIF_ID)
        } catch (_: Exception) {
        }
    }
}
