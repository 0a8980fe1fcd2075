package de.valrenia.montageablage

import android.telecom.Call
import android.telecom.CallScreeningService

/**
 * Sucht eingehende Nummern im [PhoneIndex] und zeigt bei einem Treffer eine Anrufer-Info.
 * Der Anruf selbst wird nie blockiert oder abgewiesen.
 */
class NetDateCallScreeningService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        // A null handle gives an empty number, which skips the lookup below.
        val number = callDetails.handle?.schemeSpecificPart.orEmpty()
        // Outgoing calls and calls with caller ID disabled are never looked up.
        if (callDetails.callDirection == Call.Details.DIRECTION_INCOMING && FolderPrefs.isCallerIdEnabled(applicationContext) && number.isNotBlank()) {
            FolderPrefs.setCallerIdLastCallAt(applicationContext, System.currentTimeMillis())
            PhoneIndex.lookup(applicationContext, number)?.let { hit ->
                CallHistoryStore.noteRingingMatch(
                    applicationContext, number,
                    hit.title, hit.contactName, hit.project, hit.anschluss, hit.uri
                )
                CallerIdNotifier.showIncomingMatch(
                    applicationContext, number, hit.title, hit.contactName, hit.project, hit.anschluss, hit.uri
                )
            }
        }
        // Every screened call gets this response, match or not, so it rings and is logged
        // normally.
        respondToCall(
            callDetails,
            CallResponse.Builder()
                .setDisallowCall(false)
                .setRejectCall(false)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build()
        )
    }
}
