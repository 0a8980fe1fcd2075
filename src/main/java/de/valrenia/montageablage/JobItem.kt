package de.valrenia.montageablage

import android.net.Uri

data class JobItem(
    val title: String,
    val uri: Uri,
    val photoCount: Int,
    val subtitle: String,
    val dayYymmdd: String?,
    /** Ordner des Uploaders (z. B. YYMMDD Mitarbeiter Projekt) – für Projektanzeige im Archiv. */
    val parentDayFolder: String? = null,
    val meta: FolderHelper.ObjectMeta? = null,
) {
    val needsPhotos: Boolean get() = photoCount <= 0
}
