/*
 * STAND-IN for the device's documents provider of its shared storage (the system's ExternalStorageProvider behind
 * the folder picker, authority "com.android.externalstorage.documents"), which Robolectric lacks. A real
 * android.provider.DocumentsProvider backed by a folder on disk: the disk folder is the storage root "primary",
 * a document id is "primary:" + the path relative to it (the picked base folder "primary:Montage", its children
 * "primary:Montage/Tag/Objekt", as on a phone). It answers what the app's SAF code calls through DocumentFile and
 * DocumentsContract (query of roots, documents and children, open r/w/wt/rwt, create, delete, rename, move, copy,
 * isChildDocument, type). Tests register it with install(), which returns the tree Uri the folder picker hands
 * back (see Picker.answer).
 */
package de.valrenia.stubs.device

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves a folder on disk through the DocumentsProvider calls. Each document id of the form
 * "primary:<relative path>" is turned into a file under storageRoot by relOf and fileOf, and idOf
 * turns a file back into an id, so the ids that queries, create, rename, move and copy return work
 * again in later calls. storageRoot must be set before any call, which is why register() assigns
 * it before create(). Name clashes on create and copy go through uniqueFile, which appends " (n)".
 * Robolectric's resolver calls the pre-O query, so register() also puts Front under the same
 * authority to forward calls as Bundle queries.
 */
class FolderDocumentsProvider : DocumentsProvider() {

    /** The disk folder shown as the storage root "primary:". */
    lateinit var storageRoot: File

    override fun onCreate(): Boolean = true

    override fun queryRoots(projection: Array<out String>?): Cursor {
        val c = MatrixCursor(projection ?: ROOT_PROJECTION)
        // The single root row has a fixed German title, while the platform's storage provider
        // takes the root title from the storage volume's description.
        c.newRow()
            .add(Root.COLUMN_ROOT_ID, ROOT_ID)
            .add(Root.COLUMN_DOCUMENT_ID, "$ROOT_ID:")
            .add(Root.COLUMN_TITLE, "Interner Speicher")
            .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE or Root.FLAG_SUPPORTS_IS_CHILD or Root.FLAG_LOCAL_ONLY)
            .add(Root.COLUMN_AVAILABLE_BYTES, storageRoot.usableSpace)
        return c
    }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val c = MatrixCursor(projection ?: DOCUMENT_PROJECTION)
        addRow(c, fileOf(documentId).also { if (!it.exists()) throw FileNotFoundException(documentId) })
        return c
    }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor {
        val c = MatrixCursor(projection ?: DOCUMENT_PROJECTION)
        val dir = fileOf(parentDocumentId)
        if (!dir.isDirectory) throw FileNotFoundException("kein Ordner: $parentDocumentId")
        dir.listFiles()?.sortedBy { it.name }?.forEach { addRow(c, it) }
        return c
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        val file = fileOf(documentId)
        if (file.isDirectory) throw FileNotFoundException("Ordner: $documentId")
        val pfdMode = ParcelFileDescriptor.parseMode(mode)
        if (pfdMode and ParcelFileDescriptor.MODE_WRITE_ONLY != 0 || pfdMode and ParcelFileDescriptor.MODE_READ_WRITE != 0) {
            file.parentFile?.mkdirs()
            // "w" and "wt" replace the content, as the platform's file descriptors do for a document
            if (mode.contains('t') || mode == "w") file.writeBytes(ByteArray(0))
        } else if (!file.exists()) {
            throw FileNotFoundException(documentId)
        }
        return ParcelFileDescriptor.open(file, pfdMode)
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val parent = fileOf(parentDocumentId)
        if (!parent.isDirectory) throw FileNotFoundException("kein Ordner: $parentDocumentId")
        val file = uniqueFile(parent, mimeType, displayName)
        val ok = if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile()
        if (!ok) throw IllegalStateException("Anlegen fehlgeschlagen: ${file.name}")
        return idOf(file)
    }

    override fun deleteDocument(documentId: String) {
        val file = fileOf(documentId)
        if (!file.exists() || !file.deleteRecursively()) throw FileNotFoundException(documentId)
    }

    override fun renameDocument(documentId: String, displayName: String): String {
        val file = fileOf(documentId)
        if (!file.exists()) throw FileNotFoundException(documentId)
        val target = File(file.parentFile, displayName)
        if (target.exists()) throw IllegalStateException("Name vergeben: $displayName")
        if (!file.renameTo(target)) throw IllegalStateException("Umbenennen fehlgeschlagen: $documentId")
        return idOf(target)
    }

    override fun moveDocument(sourceDocumentId: String, sourceParentDocumentId: String, targetParentDocumentId: String): String {
        val src = fileOf(sourceDocumentId)
        val target = File(fileOf(targetParentDocumentId), src.name)
        if (target.exists()) throw IllegalStateException("Ziel vorhanden: ${target.name}")
        if (!src.renameTo(target)) throw IllegalStateException("Verschieben fehlgeschlagen: $sourceDocumentId")
        return idOf(target)
    }

    override fun copyDocument(sourceDocumentId: String, targetParentDocumentId: String): String {
        val src = fileOf(sourceDocumentId)
        val parent = fileOf(targetParentDocumentId)
        val target = uniqueFile(parent, if (src.isDirectory) Document.MIME_TYPE_DIR else mimeOf(src), src.name)
        src.copyRecursively(target)
        return idOf(target)
    }

    override fun removeDocument(documentId: String, parentDocumentId: String) = deleteDocument(documentId)

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        val parent = relOf(parentDocumentId)
        val child = relOf(documentId)
        return parent.isEmpty() || child == parent || child.startsWith("$parent/")
    }

    override fun getDocumentType(documentId: String): String = mimeOf(fileOf(documentId))

    // ---------------------------------------------------------------------------------------------

    private fun relOf(documentId: String): String {
        val colon = documentId.indexOf(':')
        if (colon < 0 || documentId.substring(0, colon) != ROOT_ID) throw FileNotFoundException("fremde ID: $documentId")
        val rel = documentId.substring(colon + 1).trim('/')
        if (rel.split('/').any { it == ".." }) throw FileNotFoundException("ungültige ID: $documentId")
        return rel
    }

    private fun fileOf(documentId: String): File = relOf(documentId).let { if (it.isEmpty()) storageRoot else File(storageRoot, it) }

    fun idOf(file: File): String {
        val rel = file.canonicalFile.relativeTo(storageRoot.canonicalFile).invariantSeparatorsPath
        require(!rel.startsWith("..")) { "$file liegt nicht unter $storageRoot" }
        return "$ROOT_ID:" + (if (rel == ".") "" else rel)
    }

    private fun addRow(c: MatrixCursor, file: File) {
        val dir = file.isDirectory
        val common = Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME or
            Document.FLAG_SUPPORTS_MOVE or Document.FLAG_SUPPORTS_COPY or Document.FLAG_SUPPORTS_REMOVE
        c.newRow()
            .add(Document.COLUMN_DOCUMENT_ID, idOf(file))
            .add(Document.COLUMN_MIME_TYPE, mimeOf(file))
            .add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
            .add(Document.COLUMN_FLAGS, common or (if (dir) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE))
            .add(Document.COLUMN_SIZE, if (dir) null else file.length())
    }

    /** As the platform's storage provider: adds the extension of [mimeType] where the name lacks it, then " (n)". */
    private fun uniqueFile(parent: File, mimeType: String, displayName: String): File {
        val clean = displayName.replace('/', '_').ifBlank { "unbenannt" }
        var stem = clean
        var ext = ""
        if (mimeType != Document.MIME_TYPE_DIR) {
            val dot = clean.lastIndexOf('.')
            val nameExt = if (dot > 0) clean.substring(dot + 1) else ""
            val mimeExt = extensionOf(mimeType)
            if (nameExt.isNotEmpty() && (mimeExt == null || mimeOfExtension(nameExt) == mimeType.lowercase())) {
                stem = clean.substring(0, dot); ext = ".$nameExt"
            } else if (mimeExt != null) {
                ext = ".$mimeExt"
            }
        }
        var file = File(parent, stem + ext)
        var n = 1
        while (file.exists()) file = File(parent, "$stem (${n++})$ext")
        return file
    }

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        const val ROOT_ID = "primary"

        private val ROOT_PROJECTION = arrayOf(
            Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS, Root.COLUMN_AVAILABLE_BYTES,
        )
        private val DOCUMENT_PROJECTION = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE,
        )
        private val MIME_BY_EXT = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
            "gif" to "image/gif", "heic" to "image/heic", "mp4" to "video/mp4", "pdf" to "application/pdf",
            "json" to "application/json", "txt" to "text/plain", "csv" to "text/csv", "zip" to "application/zip",
            "apk" to "application/vnd.android.package-archive", "xml" to "text/xml", "html" to "text/html",
        )
        private val EXT_BY_MIME = mapOf(
            "image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp", "image/gif" to "gif",
            "image/heic" to "heic", "video/mp4" to "mp4", "application/pdf" to "pdf", "application/json" to "json",
            "text/plain" to "txt", "text/csv" to "csv", "application/zip" to "zip",
            "application/vnd.android.package-archive" to "apk", "text/xml" to "xml", "text/html" to "html",
        )

        fun mimeOfExtension(ext: String): String? = ext.lowercase().let { e ->
            MIME_BY_EXT[e] ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(e)
        }

        private fun extensionOf(mimeType: String): String? = mimeType.lowercase().let { m ->
            EXT_BY_MIME[m] ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(m)
        }

        fun mimeOf(file: File): String = when {
            file.isDirectory -> Document.MIME_TYPE_DIR
            else -> mimeOfExtension(file.extension) ?: "application/octet-stream"
        }

        /**
         * Registers the provider under [AUTHORITY] with the disk folder [dir]'s parent as the storage root (created
         * where missing) and returns the tree Uri of [dir] as the folder picker hands it back, e.g.
         * content://com.android.externalstorage.documents/tree/primary%3AMontage. Call once per test.
         */
        fun install(ctx: Context, dir: File): Uri {
            dir.mkdirs()
            val provider = register(ctx, dir.canonicalFile.parentFile!!)
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, provider.idOf(dir))
        }

        /** Registers the provider with [storageRoot] as "primary:" (install() does this) and returns it. */
        fun register(ctx: Context, storageRoot: File): FolderDocumentsProvider {
            current?.takeIf { it.context != null && it.storageRoot == storageRoot.canonicalFile && registeredIn === ctx.applicationContext }
                ?.let { return it }
            storageRoot.mkdirs()
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                name = FolderDocumentsProvider::class.java.name
                packageName = ctx.packageName
                exported = true
                grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
            }
            val controller = Robolectric.buildContentProvider(FolderDocumentsProvider::class.java)
            val provider = controller.get()
            provider.storageRoot = storageRoot.canonicalFile
            controller.create(info)
            // Robolectric's ContentResolver hands query(uri, projection, selection, args, order) to the provider's
            // pre-O query, which DocumentsProvider refuses (final); the device's resolver uses the Bundle query. Front
            // takes the authority's place in Robolectric's resolver and passes every call to the provider that way.
            val front = Robolectric.buildContentProvider(Front::class.java)
            front.get().provider = provider
            front.create(ProviderInfo(info).apply { name = Front::class.java.name })
            current = provider
            registeredIn = ctx.applicationContext
            return provider
        }

        @Volatile private var current: FolderDocumentsProvider? = null
        @Volatile private var registeredIn: Context? = null

        /** The provider registered last (for tests that look at its disk folder). */
        fun current(): FolderDocumentsProvider = current ?: error("FolderDocumentsProvider.install() not called")

        /**
         * A single document Uri (no tree) for [file] under the storage root, as the document picker (OpenDocument,
         * GetContent, OpenMultipleDocuments) hands it back: content://com.android.externalstorage.documents/document/primary%3A…
         */
        fun documentUri(file: File): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, current().idOf(file))

        /** The document Uri of [file] inside the tree [treeUri] (as DocumentFile.fromTreeUri(..).findFile(..).uri gives). */
        fun documentUriInTree(treeUri: Uri, file: File): Uri =
            DocumentsContract.buildDocumentUriUsingTree(treeUri, current().idOf(file))

        /** The disk file behind a document or tree Uri of this provider. */
        fun fileOf(uri: Uri): File {
            val seg = uri.pathSegments
            val id = if (seg.firstOrNull() == "document" || seg.getOrNull(2) == "document") {
                DocumentsContract.getDocumentId(uri)
            } else {
                DocumentsContract.getTreeDocumentId(uri)
            }
            return current().fileOf(id)
        }

        /** The grant flags the picker gives with a tree (read, write, persistable). */
        const val TREE_GRANT_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
    }

    /** See register(): forwards the resolver's calls to [provider] as the platform's ContentResolver does. */
    class Front : ContentProvider() {
        lateinit var provider: FolderDocumentsProvider

        override fun onCreate(): Boolean = true

        override fun query(uri: Uri, projection: Array<out String>?, queryArgs: Bundle?, signal: CancellationSignal?): Cursor? =
            provider.query(uri, projection, queryArgs, signal)

        override fun query(
            uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
            signal: CancellationSignal?,
        ): Cursor? = provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), signal)

        override fun query(
            uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
        ): Cursor? = query(uri, projection, selection, selectionArgs, sortOrder, null)

        override fun getType(uri: Uri): String? = provider.getType(uri)
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = provider.call(method, arg, extras)
        override fun call(authority: String, method: String, arg: String?, extras: Bundle?): Bundle? =
            provider.call(authority, method, arg, extras)
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = provider.openFile(uri, mode)
        override fun openFile(uri: Uri, mode: String, signal: CancellationSignal?): ParcelFileDescriptor? =
            provider.openFile(uri, mode, signal)
        override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? = provider.openAssetFile(uri, mode)
        override fun openAssetFile(uri: Uri, mode: String, signal: CancellationSignal?): AssetFileDescriptor? =
            provider.openAssetFile(uri, mode, signal)
        override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? =
            provider.openTypedAssetFile(uri, mimeTypeFilter, opts)
        override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?): AssetFileDescriptor? =
            provider.openTypedAssetFile(uri, mimeTypeFilter, opts, signal)
        override fun getStreamTypes(uri: Uri, mimeTypeFilter: String): Array<String>? = provider.getStreamTypes(uri, mimeTypeFilter)
        override fun canonicalize(url: Uri): Uri? = provider.canonicalize(url)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = provider.insert(uri, values)
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = provider.delete(uri, selection, selectionArgs)
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
            provider.update(uri, values, selection, selectionArgs)
    }
}
