/*
 * Handles a broadcast by having CallerIdNotifier cancel the caller-ID notification; the intent's
 * contents are ignored.
 */
package de.valrenia.montageablage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Schliesst die Caller-ID-Notification. */
class CallerIdDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CallerIdNotifier.cancel(context)
    }
}
