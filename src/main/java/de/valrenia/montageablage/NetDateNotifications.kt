package de.valrenia.montageablage

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Einheitliche Kanal-Erzeugung + Builder für die drei NetDate-Push-Typen.
 * Alle drei Kategorien nutzen denselben Channel.
 */
object NetDateNotifications {

    const val CHANNEL_ID = "netdate_push"
    const val EXTRA_OPEN = "netdate_open"

    /**
     * Fixed IDs per type mean a new post replaces the previous one of that type. Each ID is also
     * used as its PendingIntent request code.
     */
    private const val NOTIF_INBOX = 4101
    private const val NOTIF_EVENTS = 4102
    private const val NOTIF_WP = 4103

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(
            CHANNEL_ID,
            ctx.getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = ctx.getString(R.string.push_channel_desc)
        }
        nm.createNotificationChannel(ch)
    }

    /** Ungelesene Inbox-Einträge. */
    fun showInbox(ctx: Context, unread: Int) {
        // With zero or negative unread nothing is posted, and an existing inbox notification
        // stays.
        if (unread <= 0) return
        val title = ctx.getString(R.string.push_inbox_title)
        val body = ctx.resources.getQuantityString(
            R.plurals.push_inbox_body, unread, unread
        )
        show(ctx, NOTIF_INBOX, title, body, "inbox")
    }

    /** Firmenweite Termine / Aktionen. */
    fun showCompanyEvent(ctx: Context, title: String) {
        val heading = ctx.getString(R.string.push_event_title)
        // A blank title falls back to a generic text, so the body is never empty.
        val body = title.ifBlank { ctx.getString(R.string.push_event_body_fallback) }
        show(ctx, NOTIF_EVENTS, heading, body, "termine")
    }

    /** Neue oder geänderte Wochenplanung. */
    fun showWochenplan(ctx: Context, label: String) {
        val title = ctx.getString(R.string.push_wp_title)
        val body = label.ifBlank { ctx.getString(R.string.push_wp_body_fallback) }
        show(ctx, NOTIF_WP, title, body, "wochenplanung")
    }

    private fun show(
        ctx: Context,
        id: Int,
        title: String,
        body: String,
        open: String
    ) {
        // Repeating channel creation only updates its name and description, so calling it on every
        // post is harmless.
        ensureChannel(ctx)
        // With notifications disabled, return before building an intent or notification.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking another,
            // so the open extra may arrive as a new intent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN, open)
        }
        // Distinct request codes keep the three PendingIntents apart. FLAG_UPDATE_CURRENT replaces
        // the stored extra.
        val pi = PendingIntent.getActivity(
            ctx, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(id, n)
        } catch (_: SecurityException) {
            // Fehlende Benachrichtigungs-Berechtigung — still schlucken
        }
    }
}
