package de.valrenia.montageablage

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Zwischenspeicher der letzten Server-Antworten (JSON) je Schlüssel, damit Listen beim
 * nächsten Öffnen sofort gefüllt sind. Eine Datei je Schlüssel unter files/json_cache/.
 */
object AppJsonCache {
    private const val DIR = "json_cache"

    private fun dir(ctx: Context) = File(ctx.filesDir, DIR)

    private fun file(ctx: Context, key: String): File {
        // The key becomes the file name; characters outside [A-Za-z0-9_-] are replaced.
        val safe = key.trim().replace(Regex("[^A-Za-z0-9_-]"), "_").ifEmpty { "_" }
        return File(dir(ctx), "$safe.json")
    }

    @Synchronized
    fun putJson(ctx: Context, key: String, json: JSONObject) {
        runCatching {
            val d = dir(ctx)
            d.mkdirs()
            val target = file(ctx, key)
            val tmp = File(d, target.name + ".tmp")
            tmp.writeText(json.toString(), Charsets.UTF_8)
            if (!tmp.renameTo(target)) {
                target.writeText(json.toString(), Charsets.UTF_8)
                tmp.delete()
            }
        }
    }

    @Synchronized
    fun getJson(ctx: Context, key: String): JSONObject? {
        val f = file(ctx, key)
        if (!f.isFile) return null
        return runCatching { JSONObject(f.readText(Charsets.UTF_8)) }.getOrNull()
    }

    /** Löscht alle zwischengespeicherten Antworten (z. B. bei Abmeldung). */
    @Synchronized
    fun clearAll(ctx: Context) {
        runCatching { dir(ctx).deleteRecursively() }
    }
}
