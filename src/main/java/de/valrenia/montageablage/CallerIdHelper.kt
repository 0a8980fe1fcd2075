/*
 * Checks whether the app holds the Android call-screening role, builds the system intent to
 * request it, and combines that role state with FolderPrefs settings and PhoneIndex counts into a
 * UI status string. statusLine uses isRoleHeld, so below Android Q it shows the need-role text
 * whenever caller ID is enabled.
 */
package de.valrenia.montageablage

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Hilfsfunktionen fuer die Call-Screening-Rolle und die Caller-ID-Statusanzeige.
 */
object CallerIdHelper {

    fun isRoleHeld(ctx: Context): Boolean {
        // RoleManager exists only from Android Q on, so older devices report the role as not held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val rm = ctx.getSystemService(RoleManager::class.java) ?: return false
        return rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    /** Intent zum Anfordern der Rolle, oder null wenn nicht verfuegbar. */
    fun createRoleRequestIntent(ctx: Context): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val rm = ctx.getSystemService(RoleManager::class.java) ?: return null
        if (!rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) return null
        return rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
    }

    /** Status-Zeile fuer UI. */
    fun statusLine(ctx: Context): String {
        if (!FolderPrefs.isCallerIdEnabled(ctx)) {
            return ctx.getString(R.string.caller_id_status_off)
        }
        // If counting throws, total falls back to 0 and a status line is still produced.
        val total = try { PhoneIndex.count(ctx) } catch (_: Exception) { 0 }
        val role = isRoleHeld(ctx)
        return if (role) {
            // Local entries count only when the include-local setting is on; e.g. server 5 with
            // local off gives 0 local and picks the server-only text.
            val local = if (FolderPrefs.isCallerIdIncludeLocal(ctx)) PhoneIndex.countLocal(ctx) else 0
            val server = PhoneIndex.countServer(ctx)
            when {
                server > 0 && local > 0 ->
                    ctx.getString(R.string.caller_id_status_ready_mixed, server, local)
                server > 0 ->
                    ctx.getString(R.string.caller_id_status_ready_server, server)
                else ->
                    ctx.getString(R.string.caller_id_status_ready, total)
            }
        } else {
            ctx.getString(R.string.caller_id_status_need_role, total)
        }
    }
}
