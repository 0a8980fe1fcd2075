/*
 * Downloads an APK update in a foreground service so the app stays usable meanwhile. start() puts
 * the release URL, version code and version name into an intent. onStartCommand puts the service
 * in the foreground with an indeterminate notification and hands the work to a single background
 * thread. runDownload updates the progress notification, then posts a tappable result notification
 * under a second id and tries to open the installer directly. The volatile running flag is set on
 * the main thread and cleared in the worker's finally block, so a second start cannot launch a
 * parallel download.
 */
package de.valrenia.montageablage

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

/**
 * Lädt ein App-Update im Vordergrund-Dienst herunter (die App bleibt bedienbar), zeigt den
 * Fortschritt als Benachrichtigung, prüft die APK über [AppUpdateChecker.downloadApk] und öffnet
 * danach den Installer des Geräts (zusätzlich als antippbare Benachrichtigung).
 */
class AppUpdateDownloadService : Service() {

    /**
     * A single thread, so the progress callback's local counters are only touched from one thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Volatile because the worker thread clears it in runDownload while onStartCommand reads it on
     * the main thread.
     */
    @Volatile
    private var running = false

    /**
     * Start-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra(EXTRA_URL).orEmpty()
        val versionName = intent?.getStringExtra(EXTRA_VERSION_NAME).orEmpty()
        // Without an intent the code becomes 0 and the name and URL become empty strings.
        val versionCode = intent?.getIntExtra(EXTRA_VERSION_CODE, 0) ?: 0
        ensureChannel(this)
        val startNotif = progressBuilder(versionName)
            .setContentText(getString(R.string.app_update_notif_starting))
            .setProgress(0, 0, true)
            .build()
        // Called before the URL check, because a service started via startForegroundService must
        // enter the foreground promptly even if it stops right away. The data-sync type is only
        // passed from Android Q on.
        ServiceCompat.startForeground(
            this, NOTIF_PROGRESS, startNotif,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        // A second start while a download runs is ignored; the running one finishes.
        if (url.isBlank() || running) {
            // While a download is running the service stays alive; the worker's finally block
            // stops it later.
            if (!running) stopSelf(startId)
            return START_NOT_STICKY
        }
        running = true
        executor.execute { runDownload(url, versionCode, versionName) }
        return START_NOT_STICKY
    }

    private fun runDownload(url: String, versionCode: Int, versionName: String) {
        // Starting at -1 means an unknown total (percent -1) never posts an update and leaves the
        // indeterminate start notification, while the first known percentage always does.
        var lastPercent = -1
        var lastUpdateMs = 0L
        try {
            val apkUri = AppUpdateChecker.downloadApk(this, url, versionCode, versionName) { done, total ->
                val now = System.currentTimeMillis()
                // Example: 3,500,000 of 7,000,000 bytes gives 50; a total of 0 or less gives -1,
                // meaning unknown size.
                val percent = if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else -1
                // Updates at most every 500 ms or on a new percent step, so the system is not flooded.
                if (percent != lastPercent && now - lastUpdateMs >= 500L) {
                    lastPercent = percent
                    lastUpdateMs = now
                    val b = progressBuilder(versionName)
                    if (percent >= 0) {
                        b.setContentText(getString(R.string.app_update_notif_progress, percent))
                            .setProgress(100, percent, false)
                    } else {
                        b.setContentText(getString(R.string.app_update_notif_downloading))
                            .setProgress(0, 0, true)
                    }
                    notifySafe(NOTIF_PROGRESS, b.build())
                }
            }
            // The ready notification is posted before the installer launch, so it stays available
            // to tap if starting the activity throws.
            showReady(apkUri, versionName)
            try {
                startActivity(AppUpdateChecker.installApkIntent(apkUri))
            } catch (_: Exception) {
                // Die Benachrichtigung „bereit“ bleibt zum Antippen.
            }
        } catch (e: Exception) {
            // Falls back to the exception class name when the message is null.
            showFailed(e.message ?: e.javaClass.simpleName)
        } finally {
            // Runs on success and failure alike: it frees the flag and removes the progress
            // notification. The result notification has its own id and stays.
            running = false
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Ongoing and alert-once, so the frequent progress updates neither sound again nor can be
     * swiped away.
     */
    private fun progressBuilder(versionName: String): NotificationCompat.Builder =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.app_update_notif_title, versionName))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)

    private fun showReady(apkUri: Uri, versionName: String) {
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
        // request code, so the notification always points at the newest APK.
        val pi = PendingIntent.getActivity(
            this, NOTIF_RESULT, AppUpdateChecker.installApkIntent(apkUri),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_update_notif_title, versionName))
            .setContentText(getString(R.string.app_update_notif_ready))
            .setContentIntent(pi)
            .addAction(0, getString(R.string.app_update_notif_install), pi)
            .setAutoCancel(true)
            .build()
        notifySafe(NOTIF_RESULT, n)
    }

    private fun showFailed(message: String) {
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_update_download_fail))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .build()
        notifySafe(NOTIF_RESULT, n)
    }

    private fun notifySafe(id: Int, n: android.app.Notification) {
        try {
            // notify can throw SecurityException when notification permission is missing; the
            // download continues without visible progress.
            NotificationManagerCompat.from(this).notify(id, n)
        } catch (_: SecurityException) {
            // Ohne Benachrichtigungs-Berechtigung läuft der Download still weiter.
        }
    }

    override fun onDestroy() {
        // shutdown lets a task already running finish; it does not interrupt it.
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "netdate_app_update"
        private const val NOTIF_PROGRESS = 4201
        private const val NOTIF_RESULT = 4202
        private const val EXTRA_URL = "download_url"
        private const val EXTRA_VERSION_CODE = "version_code"
        private const val EXTRA_VERSION_NAME = "version_name"

        /** Startet den Download von [rel] im Vordergrund-Dienst. */
        fun start(ctx: Context, rel: AppUpdateChecker.RemoteRelease) {
            val i = Intent(ctx, AppUpdateDownloadService::class.java)
                .putExtra(EXTRA_URL, rel.downloadUrl)
                .putExtra(EXTRA_VERSION_CODE, rel.versionCode)
                .putExtra(EXTRA_VERSION_NAME, rel.versionName)
            // Pairs with the startForeground call at the top of onStartCommand, which Android
            // expects soon after a foreground-service start.
            ContextCompat.startForegroundService(ctx, i)
        }

        private fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val ch = NotificationChannel(
                CHANNEL_ID,
                ctx.getString(R.string.app_update_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = ctx.getString(R.string.app_update_channel_desc) }
            // Creating a channel whose id already exists changes only its name and description, so
            // calling this on every start is harmless.
            nm.createNotificationChannel(ch)
        }
    }
}
