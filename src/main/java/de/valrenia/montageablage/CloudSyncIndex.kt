package de.valrenia.montageablage

import android.content.Context
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * Lokaler Index der bereits in die Doku-Cloud hochgeladenen Dateien (files/cloud_sync_index.json).
 * Eine Datei gilt als übertragen, wenn ihr Schlüssel (Projekt / Anschluss / Arbeit / Dateiname)
 * mit derselben Größe eingetragen ist; eine geänderte Datei wird also erneut gesendet.
 */
object CloudSyncIndex {
    private const val FILE_NAME = "cloud_sync_index.json"

    data class Entry(val key: String, val size: Long, val mtime: Long)

    @Volatile
    private var cache: MutableMap<String, Entry>? = null

    private fun file(ctx: Context) = File(ctx.filesDir, FILE_NAME)

    /** Schlüssel einer Datei; Groß-/Kleinschreibung und Rand-Leerzeichen zählen nicht. */
    fun fileKey(project: String, anschluss: String, workName: String, fileName: String): String =
        listOf(project, anschluss, workName, fileName)
            .joinToString("/") { it.trim().replace('/', '_').lowercase(Locale.ROOT) }

    @Synchronized
    fun isSynced(ctx: Context, key: String, size: Long): Boolean {
        val e = load(ctx)[key] ?: return false
        return e.size == size
    }

    /** Trägt mehrere hochgeladene Dateien auf einmal ein und schreibt den Index einmal. */
    @Synchronized
    fun markSyncedBatch(ctx: Context, entries: List<Entry>) {
        if (entries.isEmpty()) return
        val map = load(ctx)
        entries.forEach { map[it.key] = it }
        save(ctx, map)
    }

    @Synchronized
    private fun load(ctx: Context): MutableMap<String, Entry> {
        cache?.let { return it }
        val map = LinkedHashMap<String, Entry>()
        val f = file(ctx)
        if (f.isFile) {
            runCatching {
                val root = JSONObject(f.readText(Charsets.UTF_8))
                val files = root.optJSONObject("files") ?: JSONObject()
                val it = files.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    val o = files.optJSONObject(k) ?: continue
                    map[k] = Entry(k, o.optLong("size", -1L), o.optLong("mtime", 0L))
                }
            }
        }
        cache = map
        return map
    }

    private fun save(ctx: Context, map: Map<String, Entry>) {
        val files = JSONObject()
        map.values.forEach { e ->
            files.put(e.key, JSONObject().put("size", e.size).put("mtime", e.mtime))
        }
        val root = JSONObject().put("version", 1).put("files", files)
        runCatching {
            val target = file(ctx)
            val tmp = File(target.parentFile, "$FILE_NAME.tmp")
            tmp.writeText(root.toString(), Charsets.UTF_8)
            if (!tmp.renameTo(target)) {
                target.writeText(root.toString(), Charsets.UTF_8)
                tmp.delete()
            }
        }
    }
}
