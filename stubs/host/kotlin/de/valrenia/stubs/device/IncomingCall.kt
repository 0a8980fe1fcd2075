/*
 * STAND-IN for the phone's telecom service on an incoming call (the system's Telecom binding the app's
 * CallScreeningService and handing it the ringing call), which Robolectric lacks. ring() does what Telecom does:
 * binds the service through its onBind() binder (ICallScreeningService), hands it the call as a ParcelableCall with
 * an ICallScreeningAdapter of its own, lets the service's main-thread handler run onScreenCall, records the response
 * the service gives through respondToCall, and unbinds.
 */
package de.valrenia.stubs.device

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCallScreeningService

object IncomingCall {

    /** What the service answered for one call. */
    class Screening(
        /** The call as the service saw it. */
        val details: Call.Details,
        /** The response given to respondToCall, null if the service gave none. */
        val response: CallScreeningService.CallResponse?,
        /** The call id and component Telecom received through its adapter, null if no response reached it. */
        val adapterCallId: String?,
        val adapterComponent: ComponentName?,
    ) {
        val responded get() = response != null
        /** Allowed to ring normally: neither disallowed, rejected nor silenced. */
        val allowed get() = response != null && !response.disallowCall && !response.rejectCall && !response.silenceCall
    }

    private var callSeq = 0

    /** The ringing call as Telecom parcels it (handle tel:[number]). */
    fun parcelableCall(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING): ParcelableCall =
        ParcelableCall.ParcelableCallBuilder()
            .setId("TC@${++callSeq}")
            .setState(if (direction == Call.Details.DIRECTION_INCOMING) Call.STATE_RINGING else Call.STATE_DIALING)
            .setHandle(number?.let { Uri.fromParts("tel", it, null) })
            .setHandlePresentation(android.telecom.TelecomManager.PRESENTATION_ALLOWED)
            .setCallDirection(direction)
            .setCreationTimeMillis(System.currentTimeMillis())
            .setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList())
            .setCannedSmsResponses(emptyList())
            .createParcelableCall()

    /** A Call.Details for [number] as the service receives it (for tests that call onScreenCall themselves). */
    fun details(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING): Call.Details =
        Call.Details.createFromParcelableCall(parcelableCall(number, direction))

    /**
     * A call from [number] rings: Telecom binds [service] and screens the call with it. Returns what it answered.
     * Example: IncomingCall.ring(NetDateCallScreeningService::class.java, "+49 171 1234567")
     */
    fun ring(
        service: Class<out CallScreeningService>,
        number: String?,
        direction: Int = Call.Details.DIRECTION_INCOMING,
    ): Screening {
        val intent = Intent(CallScreeningService.SERVICE_INTERFACE).setClassName(
            org.robolectric.RuntimeEnvironment.getApplication().packageName, service.name,
        )
        val controller = Robolectric.buildService(service, intent).create()
        val svc = controller.get()
        val binder = svc.onBind(intent) ?: error("${service.simpleName}.onBind gave no binder")
        var adapterCallId: String? = null
        var adapterComponent: ComponentName? = null
        val adapter = object : ICallScreeningAdapter.Stub() {
            override fun onScreeningResponse(
                callId: String?, componentName: ComponentName?, response: CallScreeningService.ParcelableCallResponse?,
            ) {
                adapterCallId = callId
                adapterComponent = componentName
            }
        }
        ICallScreeningService.Stub.asInterface(binder).screenCall(adapter, parcelableCall(number, direction))
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = Shadow.extract<ShadowCallScreeningService>(svc)
        val input = shadow.lastRespondToCallInput.orElse(null)
        // (no destroy(): Robolectric's ShadowCallScreeningService is no ShadowService, its onDestroy shadow fails)
        controller.unbind()
        shadowOf(Looper.getMainLooper()).idle()
        return Screening(input?.callDetails ?: details(number, direction), input?.callResponse, adapterCallId, adapterComponent)
    }
}
