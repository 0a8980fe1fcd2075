/*
 * Holds one archive search result: where it belongs, its names and labels, and its folder Uri.
 */
package de.valrenia.montageablage

import android.net.Uri

data class ArchiveHit(
    val project: String,
    val anschluss: String,
    val leafName: String,
    val addressLabel: String,
    val folderUri: Uri,
    val pathLabel: String
)
