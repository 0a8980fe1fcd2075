package de.valrenia.montageablage

/** Ergebnis eines API-Aufrufs: Wert bei Erfolg, deutsche Fehlermeldung sonst. */
sealed class ApiResult<out T> {
    data class Success<out T>(val value: T) : ApiResult<T>()
    data class Failure(val message: String) : ApiResult<Nothing>()
}
