/*
 * Handles the notification button broadcasts. Accept and decline forward to CallActions and then
 * close the caller-ID notification, while dismiss only closes it. Null or unknown actions are
 * ignored.
 */
package de.valrenia.montageablage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Benachrichtigungs-Buttons: Annehmen / Ablehnen / Schliessen. */
class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            ACTION_ACCEPT -> {
                // The notification is cancelled even when accepting failed.
                CallActions.acceptRinging(context)
                CallerIdNotifier.cancel(context)
            }
            ACTION_DECLINE -> {
                CallActions.declineRinging(context)
                CallerIdNotifier.cancel(context)
            }
            ACTION_DISMISS -> CallerIdNotifier.cancel(context)
        }
    }

    companion object {
        const val ACTION_ACCEPT = "de.valrenia.montageablage.CALL_ACCEPT"
        const val ACTION_DECLINE = "de.valrenia.montageablage.CALL_DECLINE"
        const val ACTION_DISMISS = "de.valrenia.montageablage.CALL_DISMISS"
    }
}
