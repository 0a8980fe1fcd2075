/*
 * Reads release notes from a bundled JSON asset, keeps entries that have a version and are either
 * released or match the hard-coded installed version, and caches the list in memory. releases
 * returns the cache if it is set. Otherwise it loads the asset, substitutes the one-entry fallback
 * when nothing usable loads, and stores the result. Any read or parse failure yields an empty
 * list, which also triggers the fallback.
 */
package de.valrenia.montageablage

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Changelog aus den Assets. Nur freigegebene Versionen.
 * Fallback, wenn nichts geladen werden kann.
 */
object AppChangelog {

    data class Release(
        val version: String,
        val date: String,
        val highlights: List<String>
    )

    private const val ASSET_NAME = "support_app_changelog.json"

    /**
     * Volatile makes a list stored by one thread visible to readers on other threads.
     */
    @Volatile
    private var cached: List<Release>? = null

    private val FALLBACK = listOf(
        Release(
            version = "2.0.0",
            date = "02.08.2026",
            highlights = listOf("NetDate App 2.0 – siehe Server-Changelog für Details")
        )
    )

    fun releases(ctx: Context): List<Release> {
        cached?.let { return it }
        val loaded = loadFromAssets(ctx)
        // The fallback is cached too, so a failed load is not retried.
        val list = loaded.ifEmpty { FALLBACK }
        cached = list
        return list
    }

    private fun loadFromAssets(ctx: Context): List<Release> {
        return try {
            val json = ctx.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            // A missing or non-array releases field gives an empty list, which leads to the
            // fallback.
            val arr = obj.optJSONArray("releases") ?: return emptyList()
            val installed = "2.1.11".trim()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val version = o.optString("version", "").trim()
                if (version.isEmpty()) return@mapNotNull null
                if (!isVisibleToUsers(o, installed)) return@mapNotNull null
                Release(
                    version = version,
                    date = o.optString("date", "").trim(),
                    highlights = (o.optJSONArray("highlights") ?: JSONArray()).let { hl ->
                        (0 until hl.length()).mapNotNull { j -> hl.optString(j, "").trim().takeIf { s -> s.isNotEmpty() } }
                    }
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Release anzeigen, wenn freigegeben; die installierte Version auch bei released=false. */
    private fun isVisibleToUsers(o: JSONObject, installedVersion: String): Boolean {
        val version = o.optString("version", "").trim()
        if (installedVersion.isNotEmpty() && version.equals(installedVersion, ignoreCase = true)) {
            return true
        }
        if (!o.has("released")) return true
        // Example: released false, 0 or "no" hides an entry; a value of any other type shows it.
        return when (val v = o.opt("released")) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v.equals("true", ignoreCase = true) || v == "1"
            else -> true
        }
    }
}
