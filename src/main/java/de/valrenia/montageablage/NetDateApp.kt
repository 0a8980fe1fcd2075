package de.valrenia.montageablage

import android.app.Application
import androidx.work.Configuration

/**
 * Zentrale Vorbereitung beim App-Start: Theme, Benachrichtigungskanal und
 * Push-Polling-Schedule. Der Hintergrund-Job wird nur geplant, wenn
 * [FolderPrefs] einen API-Token enthält.
 */
class NetDateApp : Application(), Configuration.Provider {
    /** WorkManager starts on demand with this configuration when the push poll is first scheduled. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AppTheme.apply(this)
        // The channel is created before polling is scheduled, so worker posts have a channel.
        NetDateNotifications.ensureChannel(this)
        // A blank token counts as missing, so no background polling job is scheduled.
        if (FolderPrefs.getApiToken(this).isNotBlank()) {
            PushPollWorker.schedule(this)
        }
    }
}
