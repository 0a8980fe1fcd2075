package de.valrenia.montageablage

/** Aktionsnamen der Ablage-Aufträge (z. B. „heute archivieren“ aus den Einstellungen). */
object ReceiverService {
    const val ACTION_ARCHIVE_TODAY = "de.valrenia.montageablage.ARCHIVE_TODAY"
}
