/*
 * Keeps track of which files in a chosen document tree have reached the server cloud, and uploads
 * the ones that have not. The server decides whether the feature is on, and that decision is
 * cached in FolderPrefs. Object folders are found under numbered day folders and under a
 * three-level archive folder. Each folder's project, connection and work name are resolved from
 * its meta file, its folder names and the archive path. Every file gets a key built from these
 * values, and the key is checked against CloudSyncIndex both to report status and to pick what to
 * upload. Uploads retry on transient errors and write their sync marks in batches.
 */
package de.valrenia.montageablage

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import java.util.Locale
import org.json.JSONException

/**
 * Sendet lokale Dateien über die Cloud-Server-API.
 */
object NextcloudDokuSync {

    /** Cloud-Gate vom Server. */
    data class CloudConfig(
        val enabled: Boolean,
        val wifiOnly: Boolean = true
    )

    /** Cloud-Gate vom Server laden und lokal cachen. */
    fun refreshCachedConfig(ctx: Context): CloudConfig {
        /**
         * Without a base URL and token the server cannot be asked, so the cached gate is switched
         * off rather than left at an older value.
         */
        val base = FolderPrefs.getApiBaseUrl(ctx)
        val token = FolderPrefs.getApiToken(ctx)
        if (base.isNullOrBlank() || token.isNullOrBlank()) {
            FolderPrefs.setDokuCloudEnabled(ctx, false)
            return CloudConfig(false)
        }
        /**
         * A failed fetch (null) counts as disabled, so the cached gate turns off whenever the
         * server cannot be reached.
         */
        val cfg = NetDateApiClient.fetchCloudConfig(
            base, token, DeviceInstall.userAgent(ctx)
        ) ?: CloudConfig(false)
        FolderPrefs.setDokuCloudEnabled(ctx, cfg.enabled)
        if (cfg.enabled) {
            // The server's Wi-Fi-only default is applied only while the gate is on. When it is
            // off, the user's Wi-Fi setting stays as it was.
            FolderPrefs.applyDokuCloudWifiDefaultFromServer(ctx, cfg.wifiOnly)
        }
        return cfg
    }

    /** Ob die Doku-Cloud laut gecachtem Server-Gate aktiv ist. */
    fun isUiEnabled(ctx: Context): Boolean = FolderPrefs.isDokuCloudEnabled(ctx)

    /**
     * Per-folder counts of syncable files and of files already marked synced. Both labels are
     * empty when there are no files.
     */
    data class FolderCloudStatus(val total: Int, val synced: Int) {
        // Clamped at zero in case synced exceeds total. For example, total 5 and synced 7 gives
        // open 0 and the label "Cloud".
        val open: Int get() = (total - synced).coerceAtLeast(0)
        val label: String
            get() = when {
                // Branch order matters: an empty folder is checked before "nothing synced". With
                // total 5 and synced 2, neither the empty nor the complete case applies, so the
                // label is "teilweise (2/5)".
                total <= 0 -> ""
                synced <= 0 -> "offen"
                synced >= total -> "Cloud"
                else -> "teilweise ($synced/$total)"
            }
        val shortLabel: String
            get() = when {
                total <= 0 -> ""
                synced <= 0 -> "Noch nicht gesendet"
                synced >= total -> "In Cloud"
                else -> "Teilweise ${synced}/${total}"
            }
    }

    /**
     * Counts synced files with the same key formula that collectPending uses, so the status shown
     * here agrees with what a sync run would upload. A null meta falls back to an ObjectMeta built
     * from the folder name.
     */
    fun statusForFolder(
        ctx: Context,
        folder: DocumentFile,
        meta: FolderHelper.ObjectMeta?
    ): FolderCloudStatus {
        val files = listSyncableFiles(folder)
        if (files.isEmpty()) return FolderCloudStatus(0, 0)
        val m = meta ?: FolderHelper.ObjectMeta(folder.name ?: "Objekt")
        var synced = 0
        for (f in files) {
            // Files without a name get no key, so they are skipped in the count but still included
            // in total.
            val name = f.name ?: continue
            val key = CloudSyncIndex.fileKey(
                m.project, m.anschluss,
                m.workName.ifBlank { folder.name ?: "Objekt" },
                name
            )
            // The synced check gets the file's current length, so it is made against the size the
            // file has now.
            if (CloudSyncIndex.isSynced(ctx, key, f.length())) synced++
        }
        return FolderCloudStatus(files.size, synced)
    }

    fun statusForJob(ctx: Context, job: JobItem): FolderCloudStatus {
        // The job's parent day folder serves as the day-folder hint when inferring metadata from
        // names.
        val folder = FolderHelper.resolveWritableDir(ctx, job.uri) ?: return FolderCloudStatus(0, 0)
        return statusForFolder(ctx, folder, resolveCloudMeta(ctx, ObjectFolderRef(folder, dayFolderName = job.parentDayFolder)))
    }

    data class Totals(val synced: Int, val open: Int)

    /**
     * Walks every object folder under the stored base tree and adds up synced and open counts. It
     * returns zeros when the gate is off or no readable base tree is set.
     */
    fun computeTotals(ctx: Context): Totals {
        if (!isUiEnabled(ctx)) return Totals(0, 0)
        val baseUri = FolderPrefs.getBaseUri(ctx) ?: return Totals(0, 0)
        val base = DocumentFile.fromTreeUri(ctx, baseUri) ?: return Totals(0, 0)
        var synced = 0
        var open = 0
        for (ref in listAllObjectFolderRefs(ctx, base)) {
            val meta = resolveCloudMeta(ctx, ref)
            val st = statusForFolder(ctx, ref.folder, meta)
            synced += st.synced
            open += st.open
        }
        return Totals(synced, open)
    }

    enum class Phase { PREPARING, UPLOADING, DONE }

    /**
     * Reported to onProgress. During UPLOADING, fraction is the share of files already handled
     * before the current one.
     */
    data class Progress(
        val phase: Phase,
        /** 0.0..1.0, -1.0 = unbestimmt */
        val fraction: Double,
        val detail: String,
        val uploaded: Int = 0,
        val skipped: Int = 0,
        val failed: Int = 0,
        val totalPending: Int = 0
    )

    /**
     * openRemaining is recounted over the whole tree after the run, not derived from the counts of
     * this run.
     */
    data class Result(
        val success: Boolean,
        val message: String,
        val uploaded: Int = 0,
        val skipped: Int = 0,
        val failed: Int = 0,
        val openRemaining: Int = 0
    )

    /**
     * Alle offenen Dateien pro Synchro-Lauf prüfen und senden.
     * [requireWifi] = null → Serverregel aus FolderPrefs.
     */
    @Throws(JSONException::class)
    fun syncAll(
        ctx: Context,
        config: CloudConfig? = null,
        requireWifi: Boolean? = null,
        onWifi: () -> Boolean,
        onProgress: ((Progress) -> Unit)? = null,
        isCancelled: () -> Boolean = { false }
    ): Result {
        // The cloud config is refreshed from the server here unless the caller passes one in, so
        // the first progress event comes before any network call.
        onProgress?.invoke(Progress(Phase.PREPARING, -1.0, "Cloud-Zugang prüfen …"))

        val cfg = config ?: refreshCachedConfig(ctx)
        if (!cfg.enabled) {
            return Result(false, "Doku-Cloud ist nicht aktiv oder unvollständig konfiguriert.")
        }

        val base = FolderPrefs.getApiBaseUrl(ctx)
        val token = FolderPrefs.getApiToken(ctx)
        if (base.isNullOrBlank() || token.isNullOrBlank()) {
            return Result(false, "Bitte zuerst bei Examplo anmelden.")
        }

        // A null requireWifi defers to the cached preference. onWifi is only called when Wi-Fi is
        // actually required.
        val needWifi = requireWifi ?: FolderPrefs.isDokuCloudWifiOnly(ctx)
        if (needWifi && !onWifi()) {
            return Result(
                false,
                "Nur im WLAN senden. Bitte WLAN verbinden oder unter Konto „Cloud nur per WLAN“ ausschalten."
            )
        }

        val baseUri = FolderPrefs.getBaseUri(ctx)
            ?: return Result(false, "Kein Fotospeicher gewählt.")
        val base2 = DocumentFile.fromTreeUri(ctx, baseUri)
            ?: return Result(false, "Fotospeicher nicht lesbar.")
        // A listing of an unreadable root comes back empty, which would read as "nothing pending".
        if (!base2.canRead()) return Result(false, "Fotospeicher nicht lesbar.")

        if (isCancelled()) return Result(false, "Abgebrochen.")
        onProgress?.invoke(Progress(Phase.PREPARING, -1.0, "Dateien werden gesucht …"))

        // The list is built once before uploading starts, so files added during the run wait for
        // the next call.
        val pending = collectPending(ctx, base2, dryRun = false)
        if (isCancelled()) return Result(false, "Abgebrochen.")
        if (pending.isEmpty()) {
            return Result(true, "Alles bereits in der Cloud.")
        }

        val totalPending = pending.size
        var uploaded = 0
        var skipped = 0
        var failed = 0
        var cancelled = false
        var lastError: String? = null
        val indexUpdates = ArrayList<CloudSyncIndex.Entry>()
        val userAgent = DeviceInstall.userAgent(ctx)

        for ((i, p) in pending.withIndex()) {
            if (isCancelled()) {
                cancelled = true
                break
            }
            // Example: with 12 pending files, the fourth file (i = 3) reports 0.25 before its
            // upload begins.
            val fractionBefore = if (totalPending > 0) i.toDouble() / totalPending else 0.0
            onProgress?.invoke(
                Progress(
                    Phase.UPLOADING,
                    fractionBefore,
                    "${p.workName} / ${p.fileName}",
                    uploaded, skipped, failed, totalPending
                )
            )
            var err: String? = null
            var attempt = 0
            // Each file gets up to three attempts. A cancel request is honoured before every
            // attempt.
            while (attempt < 3) {
                if (isCancelled()) {
                    err = "Abgebrochen"
                    cancelled = true
                    break
                }
                attempt++
                err = NetDateApiClient.uploadCloudFile(
                    base,
                    token,
                    p.project,
                    p.anschluss,
                    p.workName,
                    p.fileName,
                    mimeForFile(p.file),
                    { ctx.contentResolver.openInputStream(p.file.uri) },
                    userAgent
                )
                // A null result means the upload succeeded. Any other value is the error text.
                if (err == null) break
                // Vorübergehende Fehler mit wachsender Pause erneut versuchen
                val transient = err.contains("429") ||
                    err.contains("502") ||
                    err.contains("503") ||
                    err.contains("504") ||
                    err.contains("Zu viele Anfragen", ignoreCase = true) ||
                    err.contains("timeout", ignoreCase = true) ||
                    err.contains("Unable to resolve", ignoreCase = true)
                // Only errors matching the transient patterns are retried. The pause grows as 1500
                // ms × attempt, so 1.5 s after the first attempt and 3 s after the second. No
                // pause follows the third attempt, because the loop ends there.
                if (transient && attempt < 3) {
                    try {
                        Thread.sleep(1500L * attempt)
                    } catch (_: InterruptedException) {
                        // An interrupted pause is treated like a cancel request. The current file
                        // then counts neither as uploaded nor as failed.
                        cancelled = true
                        break
                    }
                    if (isCancelled()) {
                        cancelled = true
                        break
                    }
                } else {
                    break
                }
            }
            when {
                // After a cancel, the current file's outcome is not recorded and the outer loop
                // stops.
                cancelled -> break
                err == null -> {
                    uploaded++
                    indexUpdates.add(
                        CloudSyncIndex.Entry(
                            key = p.key,
                            size = p.size,
                            mtime = p.mtime
                        )
                    )
                    // Sync marks are written every 8 successes, so an interrupted run keeps most
                    // of its progress. A copy of the list is passed before clearing, so the clear
                    // does not touch what was handed over.
                    if (indexUpdates.size >= 8) {
                        CloudSyncIndex.markSyncedBatch(ctx, indexUpdates.toList())
                        indexUpdates.clear()
                    }
                }
                else -> {
                    failed++
                    if (lastError.isNullOrBlank()) lastError = err
                }
            }
        }

        // Writes any successes since the last batch, including those collected before a cancel or
        // a break.
        if (indexUpdates.isNotEmpty()) {
            CloudSyncIndex.markSyncedBatch(ctx, indexUpdates)
        }

        // Recounted after the index is written, so files uploaded in this run no longer count as
        // open.
        val openNow = computeTotals(ctx).open
        // Success needs a run that was not cancelled and had no failed file. An empty pending list
        // returns success earlier.
        val success = !cancelled && failed == 0
        val msg = buildString {
            if (cancelled) {
                append("Abgebrochen")
                if (uploaded > 0) append(" · $uploaded neu")
                if (failed > 0) append(" · $failed Fehler")
                if (openNow > 0) append(" · noch $openNow offen")
            } else {
                append("Cloud: $uploaded neu")
                if (failed > 0) append(" · $failed Fehler")
                if (openNow > 0) append(" · noch $openNow offen")
                // The first error text is only shown in the non-cancelled branch when something
                // failed, cut to 180 characters.
                val hint = lastError?.trim().orEmpty()
                if (hint.isNotEmpty() && failed > 0) {
                    append("\n\nErster Fehler: ")
                    append(hint.take(180))
                }
            }
        }
        onProgress?.invoke(
            Progress(
                Phase.DONE,
                1.0,
                msg,
                uploaded, skipped, failed, totalPending
            )
        )
        return Result(success, msg, uploaded, skipped, failed, openNow)
    }

    /**
     * The hints come from the folder path: dayFolderName for day folders, and projectHint and
     * anschlussHint for archive folders.
     */
    private data class ObjectFolderRef(
        val folder: DocumentFile,
        val projectHint: String? = null,
        val anschlussHint: String? = null,
        val dayFolderName: String? = null
    )

    /**
     * key and size are what get written to the sync index. project, anschluss and workName form
     * the upload path.
     */
    private data class PendingFile(
        val key: String,
        val file: DocumentFile,
        val project: String,
        val anschluss: String,
        val workName: String,
        val fileName: String,
        val size: Long,
        val mtime: Long
    )

    /** Pfadsegmente in der Cloud: Projekt / Anschluss / Arbeit */
    fun cloudSegments(meta: FolderHelper.ObjectMeta, fallbackWorkName: String): List<String> {
        /**
         * The "Projekt" fallback is applied both before and after sanitizing, in case sanitizing
         * leaves an empty string. The connection segment works the same way with "(ohne AG)".
         */
        val project = FolderHelper.sanitizeFolderName(meta.project.ifBlank { "Projekt" })
            .ifBlank { "Projekt" }
        val anschlussRaw = meta.anschluss.trim()
        val anschluss = FolderHelper.sanitizeFolderName(anschlussRaw.ifBlank { "(ohne AG)" })
            .ifBlank { "(ohne AG)" }
        /**
         * The raw trimmed connection name, or null when it is blank, is passed on instead of the
         * sanitized one.
         */
        val work = FolderHelper.montageWorkFolderName(
            meta,
            fallbackWorkName,
            anschlussRaw.ifBlank { null }
        )
        return listOf(project, anschluss, work)
    }

    /**
     * With dryRun true, every file with a unique key is returned whether it is synced or not. With
     * dryRun false, only files the index does not report as synced at their current size are
     * returned.
     */
    private fun collectPending(ctx: Context, root: DocumentFile, dryRun: Boolean): List<PendingFile> {
        val out = ArrayList<PendingFile>()
        val seen = LinkedHashSet<String>()
        for (ref in listAllObjectFolderRefs(ctx, root)) {
            val folder = ref.folder
            val meta = resolveCloudMeta(ctx, ref)
            val fallback = folder.name ?: "Objekt"
            val segs = cloudSegments(meta, fallback)
            // The project keeps the resolved meta value when it is not blank and only falls back
            // to the sanitized first segment otherwise. The connection and work name always come
            // from the sanitized segments.
            val project = meta.project.ifBlank { segs.getOrElse(0) { "Projekt" } }
            val anschluss = segs.getOrElse(1) { "(ohne AG)" }
            val workName = segs.getOrElse(2) { folder.name ?: "Objekt" }
            for (f in listSyncableFiles(folder)) {
                val fileName = f.name ?: continue
                // The key uses the resolved meta values, not the sanitized segments, matching
                // statusForFolder.
                val key = CloudSyncIndex.fileKey(
                    meta.project,
                    meta.anschluss,
                    meta.workName.ifBlank { folder.name ?: "Objekt" },
                    fileName
                )
                // The first folder that produces a key wins. A later file with the same key is
                // neither uploaded nor counted again.
                if (!seen.add(key)) continue
                // A failed length or date query gives 0 instead of dropping the file.
                val size = try {
                    f.length()
                } catch (_: Exception) {
                    0L
                }
                val mtime = try {
                    f.lastModified()
                } catch (_: Exception) {
                    0L
                }
                if (dryRun || !CloudSyncIndex.isSynced(ctx, key, size)) {
                    out.add(
                        PendingFile(
                            key = key,
                            file = f,
                            project = project,
                            anschluss = anschluss,
                            workName = workName,
                            fileName = fileName,
                            size = size,
                            mtime = mtime
                        )
                    )
                }
            }
        }
        return out
    }

    /**
     * Merges three sources: the folder's meta file, names inferred from the folder, day-folder and
     * project names, and the archive path hints. "(ohne AG)" as a connection hint is treated as no
     * hint.
     */
    private fun resolveCloudMeta(ctx: Context, ref: ObjectFolderRef): FolderHelper.ObjectMeta {
        val folder = ref.folder
        val dirName = folder.name ?: "Objekt"
        val metaFile = FolderHelper.readObjectMeta(ctx, folder)
        val names = FolderHelper.inferMetaFromNames(dirName, ref.dayFolderName, ref.projectHint)
        val hintAg = ref.anschlussHint
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("(ohne AG)", ignoreCase = true) }

        // Without a meta file, a non-blank project hint beats the inferred project, and the
        // connection hint beats the inferred connection.
        if (metaFile == null) {
            val project = (ref.projectHint?.trim()?.takeIf { it.isNotEmpty() }
                ?: names.project).ifBlank { "Projekt" }
            val anschluss = hintAg ?: names.anschluss
            return names.copy(
                workName = names.workName.ifBlank { dirName },
                project = project,
                anschluss = anschluss
            ).let { it.copy(workName = FolderHelper.montageWorkFolderName(it, dirName, hintAg)) }
        }

        var project = metaFile.project.trim()
        // A stored project that is blank or only the placeholder "Projekt" is replaced by the path
        // hint first and then by the inferred name. A real stored project is kept.
        if (project.isEmpty() || project.equals("Projekt", ignoreCase = true)) {
            val hint = ref.projectHint?.trim().orEmpty()
            val named = names.project.trim()
            if (hint.isNotEmpty() && !hint.equals("Projekt", ignoreCase = true)) {
                project = hint
            } else if (named.isNotEmpty() && !named.equals("Projekt", ignoreCase = true)) {
                project = named
            } else if (project.isBlank()) {
                project = "Projekt"
            }
        }

        var anschluss = metaFile.anschluss.trim()
        // A connection stored in the meta file always wins. The hint only fills an empty one.
        if (anschluss.isEmpty() && hintAg != null) {
            anschluss = hintAg
        }

        // In both branches the work name is finally passed through montageWorkFolderName, using
        // the dir name and connection hint as fallbacks.
        return metaFile.copy(
            workName = metaFile.workName.ifBlank { dirName },
            project = project.ifBlank { "Projekt" },
            anschluss = anschluss
        ).let { it.copy(workName = FolderHelper.montageWorkFolderName(it, dirName, hintAg)) }
    }

    private fun listAllObjectFolderRefs(ctx: Context, root: DocumentFile): List<ObjectFolderRef> {
        val refs = ArrayList<ObjectFolderRef>()
        val archiveName = FolderHelper.sanitizeFolderName(FolderPrefs.getArchiveFolderName(ctx))
            .ifEmpty { "Archiv" }

        try {
            // Top-level folders must match six digits followed by an underscore and a suffix, for
            // example "123456_x". Their direct subfolders are the object folders. The archive
            // folder is skipped here and scanned separately below.
            for (dayDir in root.listFiles()) {
                if (!dayDir.isDirectory) continue
                val name = dayDir.name ?: continue
                if (name.equals(archiveName, ignoreCase = true)) continue
                if (Regex("^\\d{6}_.+").matches(name)) {
                    dayDir.listFiles().forEach { sub ->
                        if (sub.isDirectory) refs.add(ObjectFolderRef(sub, dayFolderName = name))
                    }
                }
            }
        } catch (_: Exception) {
        }

        // Each scan has its own catch, so a listing failure in the day folders still lets the
        // archive be scanned. Refs found before a failure are kept.
        try {
            val archiv = FolderHelper.findChildFolder(root, archiveName)
            if (archiv != null) {
                // Archive layout is three levels deep: the first level names the project hint, the
                // second the connection hint, and the third holds the object folders.
                for (yearDir in archiv.listFiles()) {
                    if (!yearDir.isDirectory) continue
                    val projectHint = yearDir.name ?: continue
                    for (agDir in yearDir.listFiles()) {
                        if (!agDir.isDirectory) continue
                        val anschlussHint = agDir.name ?: continue
                        for (sub in agDir.listFiles()) {
                            if (sub.isDirectory) {
                                refs.add(
                                    ObjectFolderRef(
                                        sub,
                                        projectHint = projectHint,
                                        anschlussHint = anschlussHint
                                    )
                                )
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }

        return refs
    }

    /**
     * Returns JPEGs among the syncable files, or an empty list if listing throws.
     */
    fun listJpegFiles(folder: DocumentFile): List<DocumentFile> {
        return try {
            folder.listFiles().filter { isJpegFile(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Alle „Inhalts“-Dateien (JPEG, PDF, CSV, …) für die Server-Cloud. */
    fun listSyncableFiles(folder: DocumentFile): List<DocumentFile> {
        // Only direct children are listed. Files in subfolders of an object folder are not
        // included.
        return try {
            folder.listFiles().filter { isSyncableFile(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Interne Hilfsdateien nicht in der Cloud hochladen. */
    fun isSyncableFile(f: DocumentFile): Boolean {
        // Directories, unnamed entries and the three helper files (matched case-insensitively) are
        // left out. Every other file counts.
        if (!f.isFile) return false
        val name = (f.name ?: "").lowercase(Locale.ROOT)
        if (name.isEmpty()) return false
        if (name == "netdate-meta.json") return false
        if (name == "checkliste.json") return false
        if (name == "notiz.txt") return false
        return true
    }

    fun isJpegFile(f: DocumentFile): Boolean {
        if (!isSyncableFile(f)) return false
        val name = (f.name ?: "").lowercase(Locale.ROOT)
        val type = (f.type ?: "").lowercase(Locale.ROOT)
        // Either a JPEG MIME type from the provider or a .jpg or .jpeg extension is enough.
        return type == "image/jpeg" || name.endsWith(".jpg") || name.endsWith(".jpeg")
    }

    fun mimeForFile(f: DocumentFile): String {
        // A non-blank type reported by the document provider takes precedence. The extension table
        // below applies only when there is none, and unknown extensions become
        // application/octet-stream.
        f.type?.takeIf { it.isNotBlank() }?.let { return it }
        val name = (f.name ?: "").lowercase(Locale.ROOT)
        return when {
            name.endsWith(".jpg") || name.endsWith(".jpeg") -> "image/jpeg"
            name.endsWith(".png") -> "image/png"
            name.endsWith(".webp") -> "image/webp"
            name.endsWith(".gif") -> "image/gif"
            name.endsWith(".pdf") -> "application/pdf"
            name.endsWith(".json") -> "application/json"
            name.endsWith(".txt") -> "text/plain"
            name.endsWith(".csv") -> "text/csv"
            name.endsWith(".xml") -> "application/xml"
            name.endsWith(".zip") -> "application/zip"
            else -> "application/octet-stream"
        }
    }
}
