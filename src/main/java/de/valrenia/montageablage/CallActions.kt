/*
 * Answers or ends a ringing call through TelecomManager after checking the ANSWER_PHONE_CALLS
 * permission. Both actions return true on success. On missing permission or an exception they show
 * a toast and return false.
 */
package de.valrenia.montageablage

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import android.widget.Toast

import androidx.core.content.ContextCompat

/** Annehmen/Ablehnen eingehender Anrufe ueber den TelecomManager. */
object CallActions {

    fun hasAnswerPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ANSWER_PHONE_CALLS) ==
            PackageManager.PERMISSION_GRANTED

    /** Eingehenden Anruf annehmen. */
    fun acceptRinging(ctx: Context): Boolean {
        if (!hasAnswerPermission(ctx)) {
            toast(ctx, R.string.caller_id_need_answer_permission)
            return false
        }
        return try {
            // A missing TelecomManager returns false without a toast.
            val telecom = ctx.getSystemService(TelecomManager::class.java) ?: return false
            telecom.acceptRingingCall()
            true
        } catch (_: SecurityException) {
            toast(ctx, R.string.caller_id_need_answer_permission)
            false
        } catch (_: Exception) {
            toast(ctx, R.string.caller_id_call_action_failed)
            false
        }
    }

    /** Eingehenden Anruf ablehnen / auflegen. */
    fun declineRinging(ctx: Context): Boolean {
        if (!hasAnswerPermission(ctx)) {
            toast(ctx, R.string.caller_id_need_answer_permission)
            return false
        }
        return try {
            val telecom = ctx.getSystemService(TelecomManager::class.java) ?: return false
            telecom.endCall()
            true
        } catch (_: SecurityException) {
            toast(ctx, R.string.caller_id_need_answer_permission)
            false
        } catch (_: Exception) {
            toast(ctx, R.string.caller_id_call_action_failed)
            false
        }
    }

    private fun toast(ctx: Context, res: Int) {
        try {
            // Uses the application context, as callers may pass a receiver context; any failure
            // while showing the toast is ignored.
            Toast.makeText(ctx.applicationContext, res, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {}
    }
}
