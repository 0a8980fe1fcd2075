/*
 * Stores the app's settings, session data and small JSON caches in two SharedPreferences files: a
 * plain one for most values, and an encrypted one for the API token and the pending setup
 * password. Every accessor takes a Context and reopens the file it needs, so the object keeps no
 * state of its own beyond constants. Lists such as saved PCs, recent and created folders, archived
 * paths and seen event ids are stored as JSON array strings. Each list is rewritten whole on every
 * change, and a read of malformed data yields an empty result. Some setters also touch related
 * keys: role flags reset the team-only appointment filter, and clearApiAuth wipes the session
 * together with the caches tied to it.
 */
package de.valrenia.montageablage

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** SharedPreferences helper */
object FolderPrefs {
    /**
     * Name of the plain preferences file that holds every key below except the two written to the
     * encrypted file.
     */
    private const val PREFS = "montage_ablage"
    /**
     * Name of the encrypted file. The code below writes only KEY_API_TOKEN and
     * KEY_PENDING_SETUP_PASSWORD there. KEY_API_TOKEN can also sit in the plain file, as a legacy
     * value or a fallback.
     */
    private const val SECURE_PREFS = "montage_ablage_secure"
    private const val KEY_BASE_URI = "base_tree_uri"
    private const val KEY_LAST_FOLDER = "last_folder_name"
    private const val KEY_RECENTS = "recent_folders"
    private const val KEY_CREATED = "created_objects"
    private const val KEY_ACTIVE_PHOTO_NAME = "active_photo_name"
    private const val KEY_ACTIVE_PHOTO_URI = "active_photo_uri"
    private const val KEY_PENDING_FOLDER = "pending_photo_folder"
    /**
     * KEY_PENDING_FOLDER, KEY_PENDING_CACHE_PATH and KEY_PENDING_CACHE_URI are always written
     * together and removed together, by setPendingCapture and clearPendingCapture.
     */
    private const val KEY_PENDING_CACHE_PATH = "pending_photo_cache_path"
    private const val KEY_PENDING_CACHE_URI = "pending_photo_cache_uri"
    private const val KEY_SETUP_ALLOW_NO_FOLDER = "setup_allow_no_folder"
    private const val KEY_ONBOARDING_DONE = "onboarding_done"
    private const val KEY_CALLER_ID_ENABLED = "caller_id_enabled"
    private const val KEY_CALLER_ID_INCLUDE_LOCAL = "caller_id_include_local"
    private const val KEY_CALL_HISTORY_LAST_SYNC = "call_history_last_sync_ts"
    private const val KEY_API_BASE_URL = "api_base_url"

    /**
     * The same key name is used in both files; getApiToken checks the encrypted file first and the
     * plain file second.
     */
    private const val KEY_API_TOKEN = "api_token"

    private const val KEY_API_USERNAME = "api_username"

    private const val KEY_API_FULL_NAME = "api_full_name"

    private const val KEY_CALLER_ID_PROJECT_IDS = "caller_id_project_ids"

    private const val KEY_LAST_CHANGELOG_VERSION = "last_changelog_version"

    /**
     * The snooze deadline is stored in epoch milliseconds, next to the version code it applies to;
     * isUpdateSnoozed needs both to match.
     */
    private const val KEY_UPDATE_SNOOZE_UNTIL = "update_snooze_until_ms"
    private const val KEY_UPDATE_SNOOZE_CODE = "update_snooze_version_code"

    private const val KEY_APPOINTMENTS_MY_TEAMS = "appointments_my_teams_only"
    /**
     * The cache keys from here down to KEY_COMPANY_EVENTS_CACHE hold JSON array strings, and
     * clearApiAuth removes all of them.
     */
    private const val KEY_APPOINTMENTS_CACHE = "appointments_cache"
    private const val KEY_TODAY_APPT_SNAPSHOT = "today_appointments_snapshot"
    private const val KEY_TODAY_APPT_SNAPSHOT_DATE = "today_appointments_snapshot_date"
    private const val KEY_ABSENCES_CACHE = "absences_cache"
    private const val KEY_HOLIDAYS_CACHE = "holidays_cache"
    private const val KEY_COMPANY_EVENTS_CACHE = "company_events_cache"
    /**
     * Unlike the caches above, the seen event ids survive clearApiAuth.
     */
    private const val KEY_COMPANY_EVENTS_SEEN = "company_events_seen_ids"
    private const val KEY_LAST_APPOINTMENT_SYNC = "last_appointment_sync"

    /**
     * hasApiRoleLoaded checks only whether KEY_API_IS_ADMIN is present, so these three keys are
     * written and removed as a group.
     */
    private const val KEY_API_IS_ADMIN = "api_is_admin"
    private const val KEY_API_IS_BUERO = "api_is_buero"
    private const val KEY_API_ROLE = "api_role"

    private const val KEY_WP_ONLY = "wochenplanung_only"
    private const val KEY_WP_EMPLOYEE_ID = "wp_employee_id"
    private const val KEY_INVENTORY_CAN_MANAGE = "inventory_can_manage"
    private const val KEY_APP_NETDATE_PROJEKT = "app_netdate_projekt"
    private const val KEY_INBOX_UNREAD = "inbox_unread_count"
    private const val KEY_KFZ_REMINDER_COUNT = "kfz_reminder_count"

    private const val KEY_WIFI_SYNC_ONLY = "wifi_sync_only"

    private const val KEY_BIOMETRIC_LOCK = "biometric_lock"

    private const val KEY_PUSH_NOTIFIED_INBOX = "push_notified_inbox_count"

    private const val KEY_PUSH_NOTIFIED_WP = "push_notified_wp_key"

    private const val KEY_PUSH_SEEN_EVENTS = "push_seen_company_event_ids"

    private const val KEY_THEME_MODE = "theme_mode"

    private const val KEY_BROTHER_BAND_MM = "brother_band_width_mm"

    private const val KEY_BROTHER_PRINTER_MAC = "brother_printer_mac"

    private const val KEY_BROTHER_PRINTER_NAME = "brother_printer_name"

    // Doku-Cloud
    private const val KEY_DOKU_CLOUD_ENABLED = "doku_cloud_enabled"
    private const val KEY_DOKU_CLOUD_WIFI_ONLY = "doku_cloud_wifi_only"
    /**
     * Marker set by setDokuCloudWifiOnly. Once it is true, applyDokuCloudWifiDefaultFromServer no
     * longer overwrites the Wi-Fi choice.
     */
    private const val KEY_DOKU_CLOUD_WIFI_USER_SET = "doku_cloud_wifi_user_set"

    private const val KEY_HUB_TOUR_DONE = "hub_tour_done"

    private const val KEY_WP_FILTER = "wp_filter_mode"

    private const val KEY_WP_VIEW_MODE = "wp_view_mode"

    private const val KEY_PENDING_SETUP_TOKEN = "pending_setup_token"

    private const val KEY_PENDING_SETUP_PASSWORD = "pending_setup_password"

    private const val KEY_MUST_CHANGE_PASSWORD = "must_change_password"

    private const val KEY_WP_SEEN_PUBLISHED = "wp_seen_published_key"

    private const val KEY_FILTER_PROJECT_ID = "appt_filter_project_id"

    private const val KEY_FILTER_TEAM_ID = "appt_filter_team_id"

    private const val KEY_DAY_PREFIX = "day_prefix"

    private const val KEY_ARCHIVE_NAME = "archive_folder_name"

    private const val KEY_PC_SYNC_HOST = "pc_sync_host"

    private const val KEY_PC_SYNC_PORT = "pc_sync_port"

    private const val KEY_PC_SYNC_PIN = "pc_sync_pin"

    private const val KEY_PC_SYNC_ALIAS = "pc_sync_alias"

    /**
     * JSON array of saved PC objects, stored most recently used first and capped at MAX_SAVED_PCS.
     */
    private const val KEY_PC_SYNC_SAVED = "pc_sync_saved_pcs"

    private const val KEY_PC_SYNC_AUTO_ARCHIVE = "pc_sync_auto_archive_after_day"

    /**
     * JSON array of trimmed, non-empty path strings, kept sorted so the stored text is stable.
     */
    private const val KEY_PC_SYNCED_ARCHIVE = "pc_synced_archive_leaves"

    /**
     * writeSavedPcs applies the cap by keeping the first entries. Because callers pass the newest
     * entry first, a thirteenth save drops the least recently used PC.
     */
    private const val MAX_SAVED_PCS = 12

    /**
     * Opens the plain file privately to the app. The platform hands back the same instance for a
     * given name within a process, so calling this on every access is cheap.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Verschlüsselter Speicher für Zugangsdaten. */
    private fun securePrefs(ctx: Context): SharedPreferences {
        // Builds the master key and opens the encrypted file on every call, and either step can
        // throw. For that reason every caller wraps securePrefs in try/catch and falls back to an
        // empty string, the plain file or no action. The application context is used so no
        // shorter-lived context is held.
        val app = ctx.applicationContext
        val masterKey = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names use the deterministic SIV scheme, so the same name always finds the same
        // entry; values use GCM.
        return EncryptedSharedPreferences.create(
            app,
            SECURE_PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // --- Base tree URI ---
    fun getBaseUri(ctx: Context): Uri? {
        // A missing key yields null, which isSetupComplete and hasFolderBase read as "no folder
        // chosen". The stored string is parsed without further checks.
        val s = prefs(ctx).getString(KEY_BASE_URI, null) ?: return null
        return Uri.parse(s)
    }

    fun setBaseUri(ctx: Context, uri: Uri) {
        prefs(ctx).edit().putString(KEY_BASE_URI, uri.toString()).apply()
    }

    // --- Last used folder name ---
    fun getLastFolderName(ctx: Context): String = prefs(ctx).getString(KEY_LAST_FOLDER, "") ?: ""
    fun setLastFolderName(ctx: Context, name: String) {
        prefs(ctx).edit().putString(KEY_LAST_FOLDER, name).apply()
    }

    /** Prefix für Tagesordner (Standard: FTTH) */
    fun getDayPrefix(ctx: Context): String {
        // The default only applies when the key is missing; the elvis operator covers the nullable
        // return type of getString.
        return prefs(ctx).getString(KEY_DAY_PREFIX, "FTTH") ?: "FTTH"
    }

    fun setDayPrefix(ctx: Context, prefix: String) {
        // A blank or whitespace-only prefix falls back to FTTH, so the stored prefix is never
        // empty: "  " becomes "FTTH", " ABC " becomes "ABC".
        val p = prefix.trim().ifEmpty { "FTTH" }
        prefs(ctx).edit().putString(KEY_DAY_PREFIX, p).apply()
    }

    /** Name des Archivordners (Standard: „Archiv“) */
    fun getArchiveFolderName(ctx: Context): String {
        return prefs(ctx).getString(KEY_ARCHIVE_NAME, "Archiv") ?: "Archiv"
    }

    fun setArchiveFolderName(ctx: Context, name: String) {
        // Same rule as setDayPrefix: blank input stores "Archiv", and any other input is stored
        // trimmed.
        val a = name.trim().ifEmpty { "Archiv" }
        prefs(ctx).edit().putString(KEY_ARCHIVE_NAME, a).apply()
    }

    // --- Letzte PC-Sync Verbindung ---


    fun getPcSyncHost(ctx: Context): String =
        prefs(ctx).getString(KEY_PC_SYNC_HOST, "")?.trim().orEmpty()

    /**
     * The host is trimmed on write and trimmed again on read, so surrounding spaces never reach a
     * connection attempt.
     */
    fun setPcSyncHost(ctx: Context, host: String) {
        prefs(ctx).edit().putString(KEY_PC_SYNC_HOST, host.trim()).apply()
    }

    /**
     * Default port 18765. The value is clamped to the valid TCP range on read as well, so a stored
     * 0 reads back as 1 and 70000 reads back as 65535.
     */
    fun getPcSyncPort(ctx: Context): Int =
        prefs(ctx).getInt(KEY_PC_SYNC_PORT, 18765).coerceIn(1, 65535)

    fun setPcSyncPort(ctx: Context, port: Int) {
        // Clamping on write keeps the stored value already inside 1..65535.
        prefs(ctx).edit().putInt(KEY_PC_SYNC_PORT, port.coerceIn(1, 65535)).apply()
    }

    fun getPcSyncPin(ctx: Context): String =
        prefs(ctx).getString(KEY_PC_SYNC_PIN, "")?.trim().orEmpty()

    fun setPcSyncPin(ctx: Context, pin: String) {
        prefs(ctx).edit().putString(KEY_PC_SYNC_PIN, pin.trim()).apply()
    }

    fun getPcSyncAlias(ctx: Context): String =
        prefs(ctx).getString(KEY_PC_SYNC_ALIAS, "")?.trim().orEmpty()

    fun setPcSyncAlias(ctx: Context, alias: String) {
        prefs(ctx).edit().putString(KEY_PC_SYNC_ALIAS, alias.trim()).apply()
    }

    /**
     * One remembered PC-Sync target. Its id is normally the lowercased "host:port" built by
     * upsertSavedPc, and lastUsedMs orders the list.
     */
    data class SavedPc(
        val id: String,
        val alias: String,
        val host: String,
        val port: Int,
        val pin: String,
        val lastUsedMs: Long = System.currentTimeMillis()
    ) {
        /**
         * If the alias is blank, the host is used instead: alias "", host "pc1", port 18765 gives
         * "pc1 · pc1:18765".
         */
        val label: String get() = "${alias.ifBlank { host }} · $host:$port"
        /**
         * Compares the host case-insensitively after trimming the argument, and the port exactly.
         */
        fun matches(host: String, port: Int): Boolean =
            this.host.equals(host.trim(), true) && this.port == port
    }

    /**
     * Reads the stored JSON array back into SavedPc entries. Non-object elements and entries with
     * a blank host are skipped. Ports default to 18765 and are clamped, and a missing lastUsedMs
     * becomes 0, which sorts that entry last.
     */
    fun getSavedPcs(ctx: Context): List<SavedPc> {
        val raw = prefs(ctx).getString(KEY_PC_SYNC_SAVED, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            // sortedByDescending is a stable sort, so entries with equal timestamps keep their
            // stored order.
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val host = o.optString("host", "").trim()
                    if (host.isEmpty()) continue
                    val port = o.optInt("port", 18765).coerceIn(1, 65535)
                    add(
                        SavedPc(
                            id = o.optString("id", "").ifBlank { "$host:${o.optInt("port", 18765)}" },
                            alias = o.optString("alias", "").trim(),
                            host = host,
                            port = port,
                            pin = o.optString("pin", "").trim(),
                            lastUsedMs = o.optLong("lastUsedMs", 0L)
                        )
                    )
                }
            }.sortedByDescending { it.lastUsedMs }
        } catch (_: Exception) {
            // Any parse failure, for example a stored value that is not a JSON array, drops the
            // whole list rather than returning part of it; the next write replaces the stored
            // string.
            emptyList()
        }
    }

    /**
     * Serialises the list in the order given and overwrites the key. Callers pass the most
     * recently used entry first so the cap keeps the newest PCs.
     */
    private fun writeSavedPcs(ctx: Context, list: List<SavedPc>) {
        val arr = JSONArray()
        val trimmed = list.take(MAX_SAVED_PCS)
        for (pc in trimmed) {
            arr.put(
                JSONObject()
                    .put("id", pc.id)
                    .put("alias", pc.alias)
                    .put("host", pc.host)
                    .put("port", pc.port)
                    .put("pin", pc.pin)
                    .put("lastUsedMs", pc.lastUsedMs)
            )
        }
        prefs(ctx).edit().putString(KEY_PC_SYNC_SAVED, arr.toString()).apply()
    }

    /**
     * Inserts or refreshes a saved PC and returns it, or returns null when the trimmed host is
     * empty. The port is clamped and the id is lowercase "host:port", so " PC1 " with port 0 gives
     * host "PC1", port 1 and id "pc1:1". A blank alias becomes the host. The new entry is stamped
     * with the current time.
     */
    fun upsertSavedPc(ctx: Context, alias: String, host: String, port: Int, pin: String): SavedPc? {
        val h = host.trim()
        if (h.isEmpty()) return null
        val p = port.coerceIn(1, 65535)
        val id = "$h:$p".lowercase()
        val entry = SavedPc(
            id = id,
            alias = alias.trim().ifBlank { h },
            host = h,
            port = p,
            pin = pin.trim(),
            lastUsedMs = System.currentTimeMillis()
        )
        // Removes any older entry with the same id, ignoring case. This also catches fallback ids
        // stored in mixed case, so each host and port appears only once.
        val merged = getSavedPcs(ctx)
            .filterNot { it.id.equals(id, ignoreCase = true) }
            .toMutableList()
        // Putting the fresh entry at index 0 keeps it inside the MAX_SAVED_PCS cap applied by
        // writeSavedPcs.
        merged.add(0, entry)
        writeSavedPcs(ctx, merged)
        return entry
    }

    /**
     * Removes the entry whose id matches, ignoring case. The list is rewritten even when nothing
     * matched, which re-applies the sort order and the cap.
     */
    fun removeSavedPc(ctx: Context, id: String) {
        val filtered = getSavedPcs(ctx).filterNot { it.id.equals(id, ignoreCase = true) }
        writeSavedPcs(ctx, filtered)
    }

    /**
     * Copies the PC into the "current connection" keys, then upserts it again so it gets a fresh
     * timestamp and moves to the top of the saved list.
     */
    fun applySavedPc(ctx: Context, pc: SavedPc) {
        setPcSyncHost(ctx, pc.host)
        setPcSyncPort(ctx, pc.port)
        setPcSyncPin(ctx, pc.pin)
        setPcSyncAlias(ctx, pc.alias)
        upsertSavedPc(ctx, pc.alias, pc.host, pc.port, pc.pin)
    }

    /** Speichert Host, Port und PIN aus den Eingabefeldern; ein leerer oder ungültiger Port wird 18765. */
    fun savePcSyncClient(ctx: Context, host: String, port: String, pin: String) {
        // The alias is left unchanged. Ports are clamped by setPcSyncPort, so "99999" is stored as
        // 65535 and "abc" as 18765.
        setPcSyncHost(ctx, host)
        setPcSyncPort(ctx, port.trim().toIntOrNull() ?: 18765)
        setPcSyncPin(ctx, pin)
    }

    /**
     * Does nothing when no host is set. Otherwise it saves the current host, port, PIN and alias
     * as a saved PC through upsertSavedPc.
     */
    fun rememberCurrentPc(ctx: Context) {
        val host = getPcSyncHost(ctx)
        if (host.isBlank()) return
        upsertSavedPc(
            ctx,
            getPcSyncAlias(ctx),
            host,
            getPcSyncPort(ctx),
            getPcSyncPin(ctx)
        )
    }

    /** Nach dem PC-Sync eines Tages automatisch archivieren (Standard: an). */
    fun isPcSyncAutoArchiveAfterDay(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_PC_SYNC_AUTO_ARCHIVE, true)

    fun setPcSyncAutoArchiveAfterDay(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_PC_SYNC_AUTO_ARCHIVE, enabled).apply()
    }

    // --- PC-Sync: bereits archivierte Pfade ---


    fun getPcSyncedArchiveLeaves(ctx: Context): Set<String> {
        // Missing elements read as "" through optString and are dropped along with blank strings.
        // A parse failure yields an empty set.
        val raw = prefs(ctx).getString(KEY_PC_SYNCED_ARCHIVE, null) ?: return emptySet()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }.toSet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    /**
     * An empty collection returns without touching storage. Otherwise new paths are trimmed,
     * empties are dropped, and the paths are merged into the existing set so duplicates collapse;
     * the result is stored sorted.
     */
    fun addPcSyncedArchiveLeaves(ctx: Context, paths: Collection<String>) {
        if (paths.isEmpty()) return
        val set = getPcSyncedArchiveLeaves(ctx).toMutableSet()
        set.addAll(paths.map { it.trim() }.filter { it.isNotEmpty() })
        val arr = JSONArray()
        set.sorted().forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_PC_SYNCED_ARCHIVE, arr.toString()).apply()
    }

    fun clearPcSyncedArchiveLeaves(ctx: Context) {
        prefs(ctx).edit().remove(KEY_PC_SYNCED_ARCHIVE).apply()
    }

    /** Setup fertig = Ablage-Ordner gewaehlt ODER bewusst ohne Ordner zugelassen. */
    fun isSetupComplete(ctx: Context): Boolean =
        getBaseUri(ctx) != null || isSetupAllowNoFolder(ctx)

    fun isSetupAllowNoFolder(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_SETUP_ALLOW_NO_FOLDER, false)

    fun setSetupAllowNoFolder(ctx: Context, allow: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_SETUP_ALLOW_NO_FOLDER, allow).apply()
    }

    /** Ein Ablage-Ordner ist gewaehlt. */
    fun hasFolderBase(ctx: Context): Boolean = getBaseUri(ctx) != null

    /** Office-Modus: Admin oder Buero. */
    fun isOfficeMode(ctx: Context): Boolean = isApiAdmin(ctx) || isApiBuero(ctx)

    /** Vollmodus (Admin). */
    fun isApiAdmin(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_API_IS_ADMIN, false)

    /** Buero-Rolle. */
    fun isApiBuero(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_API_IS_BUERO, false)

    /** Rollen-Flags wurden bereits gespeichert. */
    fun hasApiRoleLoaded(ctx: Context): Boolean = prefs(ctx).contains(KEY_API_IS_ADMIN)

    fun getApiRole(ctx: Context): String = prefs(ctx).getString(KEY_API_ROLE, "") ?: ""

    /**
     * Writes the two flags and the trimmed role in one edit. It then sets the appointment team
     * filter in a second edit: on for users who are neither admin nor office, off otherwise.
     */
    fun setApiRoleFlags(ctx: Context, isAdmin: Boolean, isBuero: Boolean, role: String = "") {
        prefs(ctx).edit()
            .putBoolean(KEY_API_IS_ADMIN, isAdmin)
            .putBoolean(KEY_API_IS_BUERO, isBuero)
            .putString(KEY_API_ROLE, role.trim())
            .apply()
        // For admin or office users isAppointmentsMyTeamsOnly returns false anyway; the stored
        // false matters only if the role flags are later cleared or changed.
        if (!isAdmin && !isBuero) {
            setAppointmentsMyTeamsOnly(ctx, true)
        } else {
            setAppointmentsMyTeamsOnly(ctx, false)
        }
    }

    /**
     * Removing the keys makes hasApiRoleLoaded return false again. The team filter that
     * setApiRoleFlags wrote stays as it was.
     */
    fun clearApiRoleFlags(ctx: Context) {
        prefs(ctx).edit()
            .remove(KEY_API_IS_ADMIN)
            .remove(KEY_API_IS_BUERO)
            .remove(KEY_API_ROLE)
            .apply()
    }

    /** Eingeschraenkter Wochenplan-Modus. */
    fun isWochenplanungOnly(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_WP_ONLY, false)

    /**
     * Returns 0 when no id is stored; the setters clamp negative ids to 0, so stored values are
     * never negative.
     */
    fun getWpEmployeeId(ctx: Context): Int = prefs(ctx).getInt(KEY_WP_EMPLOYEE_ID, 0)

    /**
     * Writes the mode flag and the employee id in one edit; a negative id is stored as 0.
     */
    fun setWochenplanungGuest(ctx: Context, only: Boolean, employeeId: Int = 0) {
        prefs(ctx).edit()
            .putBoolean(KEY_WP_ONLY, only)
            .putInt(KEY_WP_EMPLOYEE_ID, employeeId.coerceAtLeast(0))
            .apply()
    }

    /**
     * A blank role is stored as "none", which inventoryIsViewerOnly treats as view-only.
     */
    fun setInventoryAccess(ctx: Context, canManage: Boolean, role: String = "none") {
        prefs(ctx).edit()
            .putBoolean(KEY_INVENTORY_CAN_MANAGE, canManage)
            .putString(KEY_INVENTORY_ROLE, role.ifBlank { "none" })
            .apply()
    }

    fun inventoryCanManage(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_INVENTORY_CAN_MANAGE, false)

    fun inventoryRole(ctx: Context): String =
        prefs(ctx).getString(KEY_INVENTORY_ROLE, "none") ?: "none"

    /**
     * View-only means the user cannot manage and has role "viewer", "none" or blank, compared in
     * lowercase. With canManage false, role "Viewer" gives true and role "editor" gives false.
     * With canManage true the result is false for any role.
     */
    fun inventoryIsViewerOnly(ctx: Context): Boolean =
        !inventoryCanManage(ctx) && inventoryRole(ctx).lowercase().let { it == "viewer" || it == "none" || it.isBlank() }

    private const val KEY_INVENTORY_ROLE = "inventory_role"

    // --- Brother Beschriftung ---
    fun brotherBandWidthMm(ctx: Context): Int =
        prefs(ctx).getInt(KEY_BROTHER_BAND_MM, 24).coerceIn(12, 36)

    /**
     * Only 12, 18, 24 and 36 mm are accepted; any other width, such as 20, is stored as 24. The
     * getter clamps stored values to 12..36 and defaults to 24.
     */
    fun setBrotherBandWidthMm(ctx: Context, mm: Int) {
        val valid = if (mm in setOf(12, 18, 24, 36)) mm else 24
        prefs(ctx).edit().putInt(KEY_BROTHER_BAND_MM, valid).apply()
    }

    fun brotherPrinterMac(ctx: Context): String =
        prefs(ctx).getString(KEY_BROTHER_PRINTER_MAC, "")?.trim().orEmpty()

    fun brotherPrinterName(ctx: Context): String =
        prefs(ctx).getString(KEY_BROTHER_PRINTER_NAME, "")?.trim().orEmpty()

    /**
     * Null or blank values are stored as "", so setBrotherPrinter(null, null) leaves both getters
     * returning "".
     */
    fun setBrotherPrinter(ctx: Context, mac: String?, name: String?) {
        prefs(ctx).edit()
            .putString(KEY_BROTHER_PRINTER_MAC, mac?.trim().orEmpty())
            .putString(KEY_BROTHER_PRINTER_NAME, name?.trim().orEmpty())
            .apply()
    }

    /**
     * A negative id is stored as 0, the same value the getter returns when nothing is stored.
     */
    fun setWpEmployeeId(ctx: Context, employeeId: Int) {
        prefs(ctx).edit().putInt(KEY_WP_EMPLOYEE_ID, employeeId.coerceAtLeast(0)).apply()
    }

    /**
     * Removes the mode flag and the employee id together; the getters then fall back to false and
     * 0.
     */
    fun clearWochenplanungGuest(ctx: Context) {
        prefs(ctx).edit()
            .remove(KEY_WP_ONLY)
            .remove(KEY_WP_EMPLOYEE_ID)
            .apply()
    }

    /** App-Modus Projekt-App. */
    fun isAppNetDateProjekt(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_APP_NETDATE_PROJEKT, false)

    fun setAppNetDateProjekt(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_APP_NETDATE_PROJEKT, enabled).apply()
    }

    /** Zuletzt bekannter Zaehler ungelesener Posteingang-Nachrichten. */
    fun getInboxUnreadCount(ctx: Context): Int = prefs(ctx).getInt(KEY_INBOX_UNREAD, 0).coerceAtLeast(0)

    /**
     * A negative count is stored as 0, and the getter clamps again on read.
     */
    fun setInboxUnreadCount(ctx: Context, count: Int) {
        prefs(ctx).edit().putInt(KEY_INBOX_UNREAD, count.coerceAtLeast(0)).apply()
    }

    fun getKfzReminderCount(ctx: Context): Int = prefs(ctx).getInt(KEY_KFZ_REMINDER_COUNT, 0).coerceAtLeast(0)

    /**
     * Same clamping as the inbox counter: negative counts become 0.
     */
    fun setKfzReminderCount(ctx: Context, count: Int) {
        prefs(ctx).edit().putInt(KEY_KFZ_REMINDER_COUNT, count.coerceAtLeast(0)).apply()
    }

    /** Synchronisation nur im WLAN (Standard: aus). */
    fun isWifiSyncOnly(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_WIFI_SYNC_ONLY, false)

    fun setWifiSyncOnly(ctx: Context, only: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_WIFI_SYNC_ONLY, only).apply()
    }

    /** Biometrie-Sperre beim App-Start. */
    fun isBiometricLock(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_BIOMETRIC_LOCK, false)

    fun setBiometricLock(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_BIOMETRIC_LOCK, enabled).apply()
    }

    fun isHubTourDone(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_HUB_TOUR_DONE, false)

    fun setHubTourDone(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_HUB_TOUR_DONE, true).apply()
    }

    /** Wochenplanung Filter-Modus (Standard: mine) */
    fun getWpFilterMode(ctx: Context): String =
        prefs(ctx).getString(KEY_WP_FILTER, "mine") ?: "mine"

    /**
     * Stores the mode as given without any check; only a missing key falls back to "mine".
     */
    fun setWpFilterMode(ctx: Context, mode: String) {
        prefs(ctx).edit().putString(KEY_WP_FILTER, mode).apply()
    }

    /** Wochenplanung Darstellung: list | matrix */
    fun getWpViewMode(ctx: Context): String =
        prefs(ctx).getString(KEY_WP_VIEW_MODE, "list") ?: "list"

    fun setWpViewMode(ctx: Context, mode: String) {
        // Any value other than exactly "matrix" is saved as "list", so "Matrix" becomes "list".
        prefs(ctx).edit().putString(KEY_WP_VIEW_MODE, if (mode == "matrix") "matrix" else "list").apply()
    }

    /** Ausstehendes Setup-Token. */
    fun getPendingSetupToken(ctx: Context): String =
        prefs(ctx).getString(KEY_PENDING_SETUP_TOKEN, "") ?: ""

    /**
     * A null token is stored as "" instead of being removed. Both this and clearPendingSetupToken
     * make the getter return "".
     */
    fun setPendingSetupToken(ctx: Context, token: String?) {
        prefs(ctx).edit().putString(KEY_PENDING_SETUP_TOKEN, token?.trim().orEmpty()).apply()
    }

    fun clearPendingSetupToken(ctx: Context) {
        prefs(ctx).edit().remove(KEY_PENDING_SETUP_TOKEN).apply()
    }

    /** Ausstehendes Setup-Passwort (verschluesselt gespeichert). */
    fun getPendingSetupPassword(ctx: Context): String {
        // Returns "" both when no password is stored and when the encrypted file cannot be opened.
        return try {
            securePrefs(ctx).getString(KEY_PENDING_SETUP_PASSWORD, "") ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * A null or empty password removes the entry; otherwise the password is stored exactly as
     * given, without trimming. If the encrypted file cannot be opened, the write is silently
     * dropped.
     */
    fun setPendingSetupPassword(ctx: Context, password: String?) {
        try {
            securePrefs(ctx).edit().apply {
                if (password.isNullOrEmpty()) remove(KEY_PENDING_SETUP_PASSWORD)
                else putString(KEY_PENDING_SETUP_PASSWORD, password)
            }.apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Clears by passing null, which removes the entry from the encrypted file.
     */
    fun clearPendingSetupPassword(ctx: Context) = setPendingSetupPassword(ctx, null)

    /** Passwort muss geaendert werden. */
    fun mustChangePassword(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_MUST_CHANGE_PASSWORD, false)

    fun setMustChangePassword(ctx: Context, required: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_MUST_CHANGE_PASSWORD, required).apply()
    }

    /** Zuletzt gesehener Wochenplan-Freigabe-Schluessel. */
    fun getWpSeenPublishedKey(ctx: Context): String =
        prefs(ctx).getString(KEY_WP_SEEN_PUBLISHED, "") ?: ""

    /**
     * The key is stored trimmed. clearWpSeenPublishedKey removes it, after which the getter
     * returns "".
     */
    fun setWpSeenPublishedKey(ctx: Context, key: String) {
        prefs(ctx).edit().putString(KEY_WP_SEEN_PUBLISHED, key.trim()).apply()
    }

    fun clearWpSeenPublishedKey(ctx: Context) {
        prefs(ctx).edit().remove(KEY_WP_SEEN_PUBLISHED).apply()
    }

    /** Gespeicherter Projektfilter fuer Termine (Standard: 0). */
    fun getFilterProjectId(ctx: Context): Int =
        prefs(ctx).getInt(KEY_FILTER_PROJECT_ID, 0)

    /**
     * Negative ids are stored as 0, the same value the getter returns when no filter is saved.
     */
    fun setFilterProjectId(ctx: Context, projectId: Int) {
        prefs(ctx).edit().putInt(KEY_FILTER_PROJECT_ID, projectId.coerceAtLeast(0)).apply()
    }

    /** Gespeicherter Teamfilter fuer Termine (Standard: 0). */
    fun getFilterTeamId(ctx: Context): Int =
        prefs(ctx).getInt(KEY_FILTER_TEAM_ID, 0)

    /**
     * Same rule as the project filter: negatives become 0.
     */
    fun setFilterTeamId(ctx: Context, teamId: Int) {
        prefs(ctx).edit().putInt(KEY_FILTER_TEAM_ID, teamId.coerceAtLeast(0)).apply()
    }

    // --- Recent list (saved as JSON array) ---
    fun addRecent(ctx: Context, displayName: String, uri: Uri) {
        // Blank names are ignored, so an entry always has a non-empty trimmed name.
        val safeName = displayName.trim()
        if (safeName.isEmpty()) return

        val entry = JSONObject()
            .put("name", safeName)
            .put("uri", uri.toString())
            .put("ts", System.currentTimeMillis())

        // getRecents returns the list in stored order, newest first, which is why the new entry
        // goes to index 0.
        val list = getRecents(ctx).toMutableList()
        // Drops any older entry with the same URI or the same name. A folder renamed at the same
        // URI replaces its old entry, and a different folder with the same name displaces the
        // older one.
        list.removeAll { it.optString("uri") == uri.toString() || it.optString("name") == safeName }
        list.add(0, entry)
        // Caps the list at 20 by removing from the tail, where the oldest entries are.
        while (list.size > 20) list.removeAt(list.lastIndex)

        val arr = JSONArray()
        list.forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_RECENTS, arr.toString()).apply()
    }

    /**
     * Returns raw JSON objects with "name", "uri" and "ts". Non-object elements are skipped, and a
     * parse failure yields an empty list.
     */
    fun getRecents(ctx: Context): List<JSONObject> {
        val raw = prefs(ctx).getString(KEY_RECENTS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // --- Created objects (saved as JSON array) ---
    fun addCreated(ctx: Context, displayName: String, uri: Uri, subtitle: String = "") {
        // Same rules as addRecent, plus a trimmed subtitle; blank names are ignored.
        val safeName = displayName.trim()
        if (safeName.isEmpty()) return

        val entry = JSONObject()
            .put("name", safeName)
            .put("uri", uri.toString())
            .put("subtitle", subtitle.trim())
            .put("ts", System.currentTimeMillis())

        val list = getCreated(ctx).toMutableList()
        // An entry is a duplicate if it has the same URI or the same name, as in the recents list.
        list.removeAll { it.optString("uri") == uri.toString() || it.optString("name") == safeName }
        list.add(0, entry)
        // Created objects keep up to 40 entries, twice the recents cap; the oldest are dropped
        // from the tail.
        while (list.size > 40) list.removeAt(list.lastIndex)

        val arr = JSONArray()
        list.forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_CREATED, arr.toString()).apply()
    }

    /**
     * Same tolerant parsing as getRecents: non-object elements are skipped, and malformed JSON
     * gives an empty list.
     */
    fun getCreated(ctx: Context): List<JSONObject> {
        val raw = prefs(ctx).getString(KEY_CREATED, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // --- Active photo target (persist between app restarts) ---
    fun setActivePhotoTarget(ctx: Context, name: String, uri: Uri) {
        // Stores the trimmed name and the URI in one edit so they can be read back after the app
        // restarts.
        prefs(ctx).edit()
            .putString(KEY_ACTIVE_PHOTO_NAME, name.trim())
            .putString(KEY_ACTIVE_PHOTO_URI, uri.toString())
            .apply()
        // The call to CameraWidgetProvider.refreshAll comes after the write, and any exception it
        // throws is swallowed, so the stored target is kept even when that call fails.
        try {
            CameraWidgetProvider.refreshAll(ctx)
        } catch (_: Exception) {
        }
    }

    /**
     * Removes both keys; getActivePhotoUri then returns null and getActivePhotoName returns "".
     */
    fun clearActivePhotoTarget(ctx: Context) {
        prefs(ctx).edit().remove(KEY_ACTIVE_PHOTO_NAME).remove(KEY_ACTIVE_PHOTO_URI).apply()
    }

    /**
     * Returns null when no target is set; otherwise the stored string is parsed as it is.
     */
    fun getActivePhotoUri(ctx: Context): Uri? {
        val raw = prefs(ctx).getString(KEY_ACTIVE_PHOTO_URI, null) ?: return null
        return Uri.parse(raw)
    }

    fun getActivePhotoName(ctx: Context): String =
        prefs(ctx).getString(KEY_ACTIVE_PHOTO_NAME, "") ?: ""

    // --- Pending capture ---
    fun setPendingCapture(ctx: Context, folderUri: Uri, cacheFile: File, cacheUri: Uri) {
        // Stores the target folder, the absolute path of the cache file and its URI in one edit,
        // so all three are present together.
        prefs(ctx).edit()
            .putString(KEY_PENDING_FOLDER, folderUri.toString())
            .putString(KEY_PENDING_CACHE_PATH, cacheFile.absolutePath)
            .putString(KEY_PENDING_CACHE_URI, cacheUri.toString())
            .apply()
    }

    /**
     * Removes all three keys together, so each of the getters below returns null afterwards.
     */
    fun clearPendingCapture(ctx: Context) {
        prefs(ctx).edit()
            .remove(KEY_PENDING_FOLDER)
            .remove(KEY_PENDING_CACHE_PATH)
            .remove(KEY_PENDING_CACHE_URI)
            .apply()
    }

    fun getPendingFolderUri(ctx: Context): Uri? {
        val raw = prefs(ctx).getString(KEY_PENDING_FOLDER, null) ?: return null
        return Uri.parse(raw)
    }

    /**
     * Returns null when no capture is pending.
     */
    fun getPendingCachePath(ctx: Context): String? = prefs(ctx).getString(KEY_PENDING_CACHE_PATH, null)

    fun getPendingCacheUri(ctx: Context): Uri? {
        val raw = prefs(ctx).getString(KEY_PENDING_CACHE_URI, null) ?: return null
        return Uri.parse(raw)
    }

    // --- Onboarding / Caller-ID ---
    fun isOnboardingDone(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ONBOARDING_DONE, false)

    fun setOnboardingDone(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()
    }

    fun isCallerIdEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_CALLER_ID_ENABLED, false)

    fun setCallerIdEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_CALLER_ID_ENABLED, enabled).apply()
    }

    /**
     * Unlike most flags here, this one defaults to true.
     */
    fun isCallerIdIncludeLocal(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_CALLER_ID_INCLUDE_LOCAL, true)

    fun setCallerIdIncludeLocal(ctx: Context, include: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_CALLER_ID_INCLUDE_LOCAL, include).apply()
    }

    /** Caller-ID nur aus Daten auf dem Telefon (Objektordner, Kontakte), ohne Server-Sitzung. */
    const val CALLER_ID_MODE_PHONE = "phone"

    /** Caller-ID mit Einträgen vom Server (angemeldete API-Sitzung). */
    const val CALLER_ID_MODE_SERVER = "server"
    /**
     * Stores either CALLER_ID_MODE_PHONE or CALLER_ID_MODE_SERVER, as enforced by setCallerIdMode.
     */
    private const val KEY_CALLER_ID_MODE = "caller_id_mode"
    private const val KEY_CALLER_ID_LAST_CALL = "caller_id_last_call_ts"

    /**
     * An unset mode counts as server mode.
     */
    fun getCallerIdMode(ctx: Context): String =
        prefs(ctx).getString(KEY_CALLER_ID_MODE, CALLER_ID_MODE_SERVER) ?: CALLER_ID_MODE_SERVER

    fun setCallerIdMode(ctx: Context, mode: String) {
        // Any value other than exactly "phone" is stored as server mode.
        val m = if (mode == CALLER_ID_MODE_PHONE) CALLER_ID_MODE_PHONE else CALLER_ID_MODE_SERVER
        prefs(ctx).edit().putString(KEY_CALLER_ID_MODE, m).apply()
    }

    fun isCallerIdPhoneSession(ctx: Context): Boolean = getCallerIdMode(ctx) == CALLER_ID_MODE_PHONE

    /** Server-Modus mit gespeichertem API-Token. */
    fun isCallerIdAuthSession(ctx: Context): Boolean =
        !isCallerIdPhoneSession(ctx) && getApiToken(ctx).isNotBlank()

    /** Zeitpunkt des letzten eingehenden Anrufs, den das Call-Screening gesehen hat (0 = keiner). */
    fun getCallerIdLastCallAt(ctx: Context): Long = prefs(ctx).getLong(KEY_CALLER_ID_LAST_CALL, 0L)

    /**
     * Stores the timestamp as given; the getter returns 0 when nothing was stored.
     */
    fun setCallerIdLastCallAt(ctx: Context, ts: Long) {
        prefs(ctx).edit().putLong(KEY_CALLER_ID_LAST_CALL, ts).apply()
    }

    /**
     * Returns 0 when no sync has been recorded.
     */
    fun getCallHistoryLastSync(ctx: Context): Long = prefs(ctx).getLong(KEY_CALL_HISTORY_LAST_SYNC, 0L)

    fun setCallHistoryLastSync(ctx: Context, ts: Long) {
        prefs(ctx).edit().putLong(KEY_CALL_HISTORY_LAST_SYNC, ts).apply()
    }

    // --- API ---
    fun getApiBaseUrl(ctx: Context): String = prefs(ctx).getString(KEY_API_BASE_URL, "") ?: ""

    /**
     * The URL is stored trimmed.
     */
    fun setApiBaseUrl(ctx: Context, url: String) {
        prefs(ctx).edit().putString(KEY_API_BASE_URL, url.trim()).apply()
    }

    /**
     * Reads the token from the encrypted file first. If it is empty or the file cannot be opened,
     * the plain file is checked for a legacy copy. A non-empty legacy token is re-saved through
     * setApiToken, which moves it to the encrypted file and removes the plain copy when that
     * works. The legacy value is returned in either case.
     */
    fun getApiToken(ctx: Context): String {
        try {
            val secure = securePrefs(ctx).getString(KEY_API_TOKEN, null)
            if (!secure.isNullOrEmpty()) return secure
        } catch (_: Exception) {
        }
        // Migration: alter Token aus normalen Prefs
        val legacy = prefs(ctx).getString(KEY_API_TOKEN, "") ?: ""
        // The current username and full name are passed through so that setApiToken, which always
        // overwrites both, stores them unchanged apart from trimming.
        if (legacy.isNotEmpty()) {
            setApiToken(ctx, legacy, getApiUsername(ctx), getApiFullName(ctx))
        }
        return legacy
    }

    /**
     * The token is trimmed. It is written to the encrypted file and then removed from the plain
     * file; if the encrypted file throws, it goes to the plain file instead, so a token is still
     * kept.
     */
    fun setApiToken(ctx: Context, token: String, username: String = "", fullName: String = "") {
        val t = token.trim()
        try {
            securePrefs(ctx).edit().putString(KEY_API_TOKEN, t).apply()
            prefs(ctx).edit().remove(KEY_API_TOKEN).apply()
        } catch (_: Exception) {
            prefs(ctx).edit().putString(KEY_API_TOKEN, t).apply()
        }
        // Username and full name are always overwritten, and they default to "". Calling
        // setApiToken with only a token therefore clears both names, which is why getApiToken and
        // setSession pass the current values.
        prefs(ctx).edit()
            .putString(KEY_API_USERNAME, username.trim())
            .putString(KEY_API_FULL_NAME, fullName.trim())
            .apply()
    }

    /**
     * Schreibt die Sitzung (Server-URL, Token, Anzeigename, Wochenplanungs-Flag); der Benutzername
     * bleibt erhalten.
     */
    fun setSession(
        ctx: Context,
        apiUrl: String,
        token: String,
        displayName: String,
        wochenplanungOnly: Boolean = isWochenplanungOnly(ctx),
    ) {
        // If displayName equals what getApiDisplayName returns now, the stored full name is kept,
        // so a derived display name is not saved as the full name. Otherwise the given displayName
        // becomes the full name. The username is passed through unchanged.
        val fullName = if (displayName == getApiDisplayName(ctx)) getApiFullName(ctx) else displayName
        setApiBaseUrl(ctx, apiUrl)
        setApiToken(ctx, token, getApiUsername(ctx), fullName)
        // Rewrites the guest flag and keeps the stored employee id. The flag defaults to its
        // current value, so omitting the argument leaves the mode as it is.
        setWochenplanungGuest(ctx, wochenplanungOnly, getWpEmployeeId(ctx))
    }

    /**
     * Updates only the two profile names; the token stays as it is.
     */
    fun updateApiUserProfile(ctx: Context, username: String, fullName: String) {
        prefs(ctx).edit()
            .putString(KEY_API_USERNAME, username.trim())
            .putString(KEY_API_FULL_NAME, fullName.trim())
            .apply()
    }

    /**
     * Ends the session. The token and the pending setup password are removed from the encrypted
     * file, and failures there are ignored. The plain file loses the token copy, profile names,
     * caches, role flags, guest mode, project mode, counters and the password-change flag. The
     * base URL, folder, PC-Sync, display settings, pending setup token and seen event ids are
     * kept.
     */
    fun clearApiAuth(ctx: Context) {
        try {
            securePrefs(ctx).edit()
                .remove(KEY_API_TOKEN)
                .remove(KEY_PENDING_SETUP_PASSWORD)
                .apply()
        } catch (_: Exception) {
        }
        prefs(ctx).edit()
            .remove(KEY_API_TOKEN)
            .remove(KEY_API_USERNAME)
            .remove(KEY_API_FULL_NAME)
            .remove(KEY_APPOINTMENTS_CACHE)
            .remove(KEY_TODAY_APPT_SNAPSHOT)
            .remove(KEY_TODAY_APPT_SNAPSHOT_DATE)
            .remove(KEY_ABSENCES_CACHE)
            .remove(KEY_HOLIDAYS_CACHE)
            .remove(KEY_COMPANY_EVENTS_CACHE)
            .remove(KEY_API_IS_ADMIN)
            .remove(KEY_API_IS_BUERO)
            .remove(KEY_API_ROLE)
            .remove(KEY_WP_ONLY)
            .remove(KEY_WP_EMPLOYEE_ID)
            .remove(KEY_APP_NETDATE_PROJEKT)
            .remove(KEY_INBOX_UNREAD)
            .remove(KEY_KFZ_REMINDER_COUNT)
            .remove(KEY_MUST_CHANGE_PASSWORD)
            .apply()
        // TodayZusatzdatenStore and AppJsonCache are cleared after the plain-file edit.
        TodayZusatzdatenStore.clear(ctx)
        AppJsonCache.clearAll(ctx)
    }

    /** Nur Token loeschen – Benutzername und Name bleiben erhalten. */
    fun clearApiTokenOnly(ctx: Context) {
        // The token is removed from both files, because getApiToken would otherwise find the other
        // copy.
        try {
            securePrefs(ctx).edit().remove(KEY_API_TOKEN).apply()
        } catch (_: Exception) {
        }
        prefs(ctx).edit().remove(KEY_API_TOKEN).apply()
    }

    fun getApiUsername(ctx: Context): String = prefs(ctx).getString(KEY_API_USERNAME, "") ?: ""

    fun getApiFullName(ctx: Context): String = prefs(ctx).getString(KEY_API_FULL_NAME, "") ?: ""

    /** Anzeigename aus vollem Namen bzw. Benutzername. */
    fun getApiDisplayName(ctx: Context): String =
        UserDisplayHelper.displayName(getApiFullName(ctx), getApiUsername(ctx))

    /**
     * Elements that are not numbers read as -1 and are dropped along with non-positive ids, so [3,
     * "x", 0, 3] gives {3}. Malformed JSON gives an empty set.
     */
    fun getCallerIdProjectIds(ctx: Context): Set<Int> {
        val raw = prefs(ctx).getString(KEY_CALLER_ID_PROJECT_IDS, null) ?: return emptySet()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optInt(it, -1) }.filter { it > 0 }.toSet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    /**
     * Replaces the whole stored set with the positive ids, sorted; it does not merge with the
     * previous ids.
     */
    fun setCallerIdProjectIds(ctx: Context, ids: Collection<Int>) {
        val arr = JSONArray()
        ids.filter { it > 0 }.sorted().forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_CALLER_ID_PROJECT_IDS, arr.toString()).apply()
    }

    // --- Changelog ---
    fun getLastChangelogVersion(ctx: Context): String =
        prefs(ctx).getString(KEY_LAST_CHANGELOG_VERSION, "") ?: ""

    /**
     * The version string is stored trimmed.
     */
    fun setLastChangelogVersion(ctx: Context, version: String) {
        prefs(ctx).edit().putString(KEY_LAST_CHANGELOG_VERSION, version.trim()).apply()
    }

    // --- Update-Snooze ---
    fun isUpdateSnoozed(ctx: Context, remoteVersionCode: Int): Boolean {
        // Snoozed only when the remote code is positive, equals the snoozed code, and the deadline
        // has not passed. After snoozing code 57, asking about 58 returns false, so a newer
        // release is not held back by the old snooze.
        val until = prefs(ctx).getLong(KEY_UPDATE_SNOOZE_UNTIL, 0L)
        val snoozedCode = prefs(ctx).getInt(KEY_UPDATE_SNOOZE_CODE, 0)
        return remoteVersionCode > 0 && snoozedCode == remoteVersionCode && until > System.currentTimeMillis()
    }

    fun snoozeUpdate(ctx: Context, remoteVersionCode: Int, hours: Int = 24) {
        // Hours are clamped to at least 1, and multiplying by the Long constant keeps the
        // arithmetic in Long. The default 24 hours gives now + 86,400,000 ms; 0 hours becomes
        // 3,600,000 ms.
        val until = System.currentTimeMillis() + hours.coerceAtLeast(1) * 3_600_000L
        prefs(ctx).edit()
            .putLong(KEY_UPDATE_SNOOZE_UNTIL, until)
            .putInt(KEY_UPDATE_SNOOZE_CODE, remoteVersionCode)
            .apply()
    }

    fun clearUpdateSnooze(ctx: Context) {
        prefs(ctx).edit()
            .remove(KEY_UPDATE_SNOOZE_UNTIL)
            .remove(KEY_UPDATE_SNOOZE_CODE)
            .apply()
    }

    // --- Termine ---
    fun isAppointmentsMyTeamsOnly(ctx: Context): Boolean {
        // Office mode always returns false, regardless of the stored value; other users default to
        // true.
        if (isOfficeMode(ctx)) return false
        return prefs(ctx).getBoolean(KEY_APPOINTMENTS_MY_TEAMS, true)
    }

    fun setAppointmentsMyTeamsOnly(ctx: Context, only: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_APPOINTMENTS_MY_TEAMS, only).apply()
    }

    /**
     * Stores the list as one JSON array string. getAppointmentsCache returns that raw string, or
     * null when none is stored, and leaves parsing to the caller.
     */
    fun saveAppointmentsCache(ctx: Context, appointments: List<JSONObject>) {
        val arr = JSONArray()
        appointments.forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_APPOINTMENTS_CACHE, arr.toString()).apply()
    }

    fun getAppointmentsCache(ctx: Context): String? =
        prefs(ctx).getString(KEY_APPOINTMENTS_CACHE, null)

    /** Snapshot der heutigen Termine; leere Listen werden nicht gespeichert. */
    fun saveTodayAppointmentsSnapshot(ctx: Context, dateIso: String, appointments: List<JSONObject>) {
        // An empty list leaves the previous snapshot and its date in place. The date is trimmed
        // and cut to ten characters, so a value with a time part appended keeps only its first ten
        // characters.
        if (appointments.isEmpty()) return
        val arr = JSONArray()
        appointments.forEach { arr.put(it) }
        prefs(ctx).edit()
            .putString(KEY_TODAY_APPT_SNAPSHOT_DATE, dateIso.trim().take(10))
            .putString(KEY_TODAY_APPT_SNAPSHOT, arr.toString())
            .apply()
    }

    /**
     * Applies the same ten-character cut on read, so the stored date compares consistently against
     * a plain date string.
     */
    fun getTodayAppointmentsSnapshotDate(ctx: Context): String? =
        prefs(ctx).getString(KEY_TODAY_APPT_SNAPSHOT_DATE, null)?.trim()?.take(10)

    /**
     * Returns null when no snapshot is stored or the JSON cannot be parsed; non-object elements
     * are skipped.
     */
    fun getTodayAppointmentsSnapshot(ctx: Context): List<JSONObject>? {
        val raw = prefs(ctx).getString(KEY_TODAY_APPT_SNAPSHOT, null) ?: return null
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } catch (_: Exception) {
            null
        }
    }

    fun clearTodayAppointmentsSnapshot(ctx: Context) {
        prefs(ctx).edit()
            .remove(KEY_TODAY_APPT_SNAPSHOT)
            .remove(KEY_TODAY_APPT_SNAPSHOT_DATE)
            .apply()
    }

    /**
     * Like the appointments cache, the absences, holidays and company-events caches store a JSON
     * array string, and their getters return it raw or null.
     */
    fun saveAbsencesCache(ctx: Context, absences: List<JSONObject>) {
        val arr = JSONArray()
        absences.forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_ABSENCES_CACHE, arr.toString()).apply()
    }

    fun getAbsencesCache(ctx: Context): String? =
        prefs(ctx).getString(KEY_ABSENCES_CACHE, null)

    fun saveHolidaysCache(ctx: Context, holidays: List<JSONObject>) {
        val arr = JSONArray()
        holidays.forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_HOLIDAYS_CACHE, arr.toString()).apply()
    }

    fun getHolidaysCache(ctx: Context): String? =
        prefs(ctx).getString(KEY_HOLIDAYS_CACHE, null)

    fun saveCompanyEventsCache(ctx: Context, events: List<JSONObject>) {
        val arr = JSONArray()
        events.forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_COMPANY_EVENTS_CACHE, arr.toString()).apply()
    }

    fun getCompanyEventsCache(ctx: Context): String? =
        prefs(ctx).getString(KEY_COMPANY_EVENTS_CACHE, null)

    /**
     * Same filtering as getCallerIdProjectIds: non-numeric and non-positive elements are dropped.
     */
    fun getSeenCompanyEventIds(ctx: Context): Set<Int> {
        val raw = prefs(ctx).getString(KEY_COMPANY_EVENTS_SEEN, null) ?: return emptySet()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optInt(it, -1) }.filter { it > 0 }.toSet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    /**
     * Merges the new positive ids into the stored set and writes it back sorted. No method in this
     * object removes this key, so ids accumulate.
     */
    fun markCompanyEventsSeen(ctx: Context, ids: Collection<Int>) {
        val set = getSeenCompanyEventIds(ctx).toMutableSet()
        set.addAll(ids.filter { it > 0 })
        val arr = JSONArray()
        set.sorted().forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_COMPANY_EVENTS_SEEN, arr.toString()).apply()
    }

    fun setLastAppointmentSyncAt(ctx: Context, ts: Long) {
        prefs(ctx).edit().putLong(KEY_LAST_APPOINTMENT_SYNC, ts).apply()
    }

    fun getLastAppointmentSyncAt(ctx: Context): Long =
        prefs(ctx).getLong(KEY_LAST_APPOINTMENT_SYNC, 0L)

    /**
     * Returns 0 when nothing is stored; the setter clamps negative counts to 0.
     */
    fun getPushNotifiedInboxCount(ctx: Context): Int =
        prefs(ctx).getInt(KEY_PUSH_NOTIFIED_INBOX, 0)

    fun setPushNotifiedInboxCount(ctx: Context, count: Int) {
        prefs(ctx).edit().putInt(KEY_PUSH_NOTIFIED_INBOX, count.coerceAtLeast(0)).apply()
    }

    fun getPushNotifiedWpKey(ctx: Context): String =
        prefs(ctx).getString(KEY_PUSH_NOTIFIED_WP, "") ?: ""

    /**
     * The key is stored trimmed; the getter returns "" when nothing is stored.
     */
    fun setPushNotifiedWpKey(ctx: Context, key: String) {
        prefs(ctx).edit().putString(KEY_PUSH_NOTIFIED_WP, key.trim()).apply()
    }

    fun getPushSeenCompanyEventIds(ctx: Context): Set<Int> {
        val raw = prefs(ctx).getString(KEY_PUSH_SEEN_EVENTS, null) ?: return emptySet()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optInt(it, -1) }.filter { it > 0 }.toSet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    /**
     * Unlike markCompanyEventsSeen, this replaces the stored set with the positive ids given,
     * sorted.
     */
    fun setPushSeenCompanyEventIds(ctx: Context, ids: Set<Int>) {
        val arr = JSONArray()
        ids.filter { it > 0 }.sorted().forEach { arr.put(it) }
        prefs(ctx).edit().putString(KEY_PUSH_SEEN_EVENTS, arr.toString()).apply()
    }

    /** Theme-Modus (Standard: 1); wird synchron gespeichert. */
    fun getThemeMode(ctx: Context): Int = prefs(ctx).getInt(KEY_THEME_MODE, 1)

    /**
     * commit() writes to disk before returning and blocks the calling thread while it does,
     * whereas the other setters use apply().
     */
    fun setThemeMode(ctx: Context, mode: Int) {
        prefs(ctx).edit().putInt(KEY_THEME_MODE, mode).commit()
    }

    /** Doku-Cloud aktiviert. */
    fun isDokuCloudEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_DOKU_CLOUD_ENABLED, false)

    fun setDokuCloudEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_DOKU_CLOUD_ENABLED, enabled).apply()
    }

    /** Upload nur im WLAN (Standard: an). */
    fun isDokuCloudWifiOnly(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_DOKU_CLOUD_WIFI_ONLY, true)

    /**
     * Storing an explicit choice also sets the user-choice marker, so later server defaults are
     * ignored.
     */
    fun setDokuCloudWifiOnly(ctx: Context, only: Boolean) {
        prefs(ctx).edit()
            .putBoolean(KEY_DOKU_CLOUD_WIFI_ONLY, only)
            .putBoolean(KEY_DOKU_CLOUD_WIFI_USER_SET, true)
            .apply()
    }

    /** Nutzer hat WLAN/mobil bewusst gewaehlt (Server-Default nicht uebernehmen). */
    fun hasDokuCloudWifiUserChoice(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_DOKU_CLOUD_WIFI_USER_SET, false)

    /** Uebernimmt Server-Default, solange kein Nutzer-Override vorliegt. */
    fun applyDokuCloudWifiDefaultFromServer(ctx: Context, serverDefaultWifiOnly: Boolean) {
        // Returns early once the user has made a choice. Otherwise it stores the server default
        // without setting the marker, so a later server default can still replace it: server true
        // gives true, and after the user sets false a server true no longer applies.
        if (hasDokuCloudWifiUserChoice(ctx)) return
        prefs(ctx).edit().putBoolean(KEY_DOKU_CLOUD_WIFI_ONLY, serverDefaultWifiOnly).apply()
    }
}
