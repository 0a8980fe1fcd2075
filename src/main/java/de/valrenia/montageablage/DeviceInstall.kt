package de.valrenia.montageablage

import android.content.Context
import java.util.UUID

/**
 * Kennung dieser Installation für die NetDate-API: zufällige Installations-ID (bleibt bis zur
 * Neuinstallation), vom Nutzer gewählter Gerätename und der User-Agent der App.
 */
object DeviceInstall {
    private const val PREFS = "netdate_device_install"
    private const val KEY_ID = "install_id"
    private const val KEY_NAME = "display_name"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Installations-ID; wird beim ersten Aufruf erzeugt und gespeichert. */
    @Synchronized
    fun id(ctx: Context): String {
        val p = prefs(ctx)
        p.getString(KEY_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = UUID.randomUUID().toString()
        p.edit().putString(KEY_ID, id).apply()
        return id
    }

    /** User-Agent wie beim Update-Check: „NetDateApp/<Version>“. */
    fun userAgent(ctx: Context): String = "NetDateApp/${BuildConfig.VERSION_NAME}"

    /** Gerätename, wie er bei der Anmeldung eingegeben wurde ("" wenn noch keiner gesetzt ist). */
    fun displayName(ctx: Context): String = prefs(ctx).getString(KEY_NAME, "")?.trim().orEmpty()

    fun setDisplayName(ctx: Context, name: String) {
        prefs(ctx).edit().putString(KEY_NAME, name.trim()).apply()
    }
}
