/*
 * Periodic background check that raises notifications for the unread inbox count, new upcoming
 * company events and newly published weekly plans. doWork returns success without polling when no
 * API token or base URL is stored, and skips the inbox and event checks when the weekly-plan-only
 * setting is on. The last notified inbox count, seen event IDs and notified plan key live in
 * FolderPrefs, so each notification is raised once per change. Any exception makes WorkManager
 * retry the run, and schedule/cancel manage the job under a single unique name.
 */
package de.valrenia.montageablage

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Hintergrund-Poll für netdate-Push (WorkManager).
 *
 * Alle 15 Minuten werden Postfach, Unternehmenstermine und neu veröffentlichte
 * Wochenplanung geprüft und Benachrichtigungen ausgelöst.
 */
class PushPollWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Binds the context before any NetDateApiClient call in this run.
        NetDateApiClient.bindAppContext(ctx)

        val token = FolderPrefs.getApiToken(ctx)
        val baseUrl = FolderPrefs.getApiBaseUrl(ctx)
        // Success rather than retry, so an unconfigured account does not cause repeated attempts.
        if (token.isBlank() || baseUrl.isBlank()) return Result.success()

        val ua = DeviceInstall.userAgent(ctx)
        val wpOnly = FolderPrefs.isWochenplanungOnly(ctx)

        return try {
            if (!wpOnly) {
                // A null count skips all inbox bookkeeping for this run.
                val unread = NetDateApiClient.fetchUnreadMessageCount(baseUrl, token, ua)
                if (unread != null) {
                    val lastNotified = FolderPrefs.getPushNotifiedInboxCount(ctx)
                    FolderPrefs.setInboxUnreadCount(ctx, unread)
                    // Notifies only when the count rises above the last notified one: last 3,
                    // unread 5 notifies and stores 5; a later 4 stays silent until the count drops
                    // to 0 and the stored value resets.
                    if (unread > 0 && unread > lastNotified) {
                        NetDateNotifications.showInbox(ctx, unread)
                        FolderPrefs.setPushNotifiedInboxCount(ctx, unread)
                    }
                    if (unread == 0) FolderPrefs.setPushNotifiedInboxCount(ctx, 0)
                }

                // Termine für heute und die kommenden Tage synchronisieren.
                NetDateAppointmentSync.syncTodayAndUpcoming(ctx)

                // Neue Unternehmenstermine (ab heute) aus dem Cache melden.
                val todayIso = NetDateAppointmentMapper.todayIso()
                val seen = FolderPrefs.getPushSeenCompanyEventIds(ctx).toMutableSet()
                // The first ten characters of eventDate are compared as text with today's date,
                // which matches date order for zero-padded yyyy-MM-dd values; IDs of 0 or below
                // are never reported.
                val fresh = NetDateAppointmentSync.loadCachedCompanyEvents(ctx)
                    .filter { it.isNotPast() && it.eventDate.trim().take(10) >= todayIso }
                    .filter { it.id > 0 && it.id !in seen }
                if (fresh.isNotEmpty()) {
                    // Only the first new event is shown, but every new ID is marked as seen, so
                    // the others are not announced later.
                    val first = fresh.first()
                    val title = listOfNotNull(
                        first.title.takeIf { it.isNotBlank() },
                        first.dateLabelDe().takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
                    NetDateNotifications.showCompanyEvent(ctx, title)
                    seen.addAll(fresh.map { it.id })
                    FolderPrefs.setPushSeenCompanyEventIds(ctx, seen)
                }
            }

            val wp = NetDateApiClient.fetchLatestPublishedWochenplanung(baseUrl, token, ua)
            if (wp.success) {
                // The plan is announced only if its key differs from both the key already marked
                // as seen and the key last notified.
                val key = wp.seenKey().orEmpty()
                if (key.isNotBlank() &&
                    key != FolderPrefs.getWpSeenPublishedKey(ctx) &&
                    key != FolderPrefs.getPushNotifiedWpKey(ctx)
                ) {
                    val y = wp.year
                    val w = wp.week
                    var body = if (y != null && w != null) {
                        ctx.getString(R.string.push_wp_body_kw, w, y)
                    } else {
                        ctx.getString(R.string.push_wp_body_fallback)
                    }
                    if (y != null && w != null) {
                        // If fetching the user's own plan fails, the generic week text stays as
                        // the body.
                        val mine = NetDateApiClient.fetchWochenplanungMine(baseUrl, token, y, w, ua)
                        if (mine.success) {
                            body = WochenplanungPushSummary.fromMinePayload(mine.payload, y, w, body)
                        }
                    }
                    NetDateNotifications.showWochenplan(ctx, body)
                    // Stored after showing, so the same publication is not announced again.
                    FolderPrefs.setPushNotifiedWpKey(ctx, key)
                }
            }
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE = "netdate_push_poll"

        fun schedule(ctx: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work; runs
            // wait for a connected network.
            val request = PeriodicWorkRequest.Builder(PushPollWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an existing schedule untouched, so repeated calls do not restart the
            // period.
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(UNIQUE)
        }
    }
}
