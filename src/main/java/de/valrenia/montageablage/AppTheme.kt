package de.valrenia.montageablage

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * App-Design (System / Hell / Dunkel). Der Modus liegt in [FolderPrefs]
 * (0 = System, 1 = Hell, 2 = Dunkel) und wird über AppCompat als Nachtmodus gesetzt.
 */
object AppTheme {

    /** Setzt den gespeicherten Modus; vor super.onCreate bzw. beim App-Start aufrufen. */
    fun apply(ctx: Context) {
        val night = nightModeFor(FolderPrefs.getThemeMode(ctx))
        if (AppCompatDelegate.getDefaultNightMode() != night) {
            AppCompatDelegate.setDefaultNightMode(night)
        }
    }

    /** Speichert den Modus und wendet ihn sofort an (AppCompat erstellt laufende Activities neu). */
    fun setMode(activity: Activity, mode: Int) {
        val m = if (mode in 0..2) mode else 0
        if (FolderPrefs.getThemeMode(activity) == m &&
            AppCompatDelegate.getDefaultNightMode() == nightModeFor(m)
        ) return
        FolderPrefs.setThemeMode(activity, m)
        apply(activity)
    }

    private fun nightModeFor(mode: Int): Int = when (mode) {
        1 -> AppCompatDelegate.MODE_NIGHT_NO
        2 -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }
}
