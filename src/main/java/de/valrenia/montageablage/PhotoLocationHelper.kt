/*
 * Tracks device location and hands the best fix so far to a Listener as a Fix with age and
 * accuracy, and writes a location into a JPEG's GPS EXIF tags. start checks permissions, reports
 * the best last-known location synchronously, then registers one LocationListener on every enabled
 * provider on the main looper. Only locations that isBetter judges an improvement over the last
 * emitted one are forwarded. That lastEmitted value is shared by the callbacks and the returned
 * Session, whose stop must be called to unregister. writeExifGps works independently, converting
 * coordinates to degree/minute/second rationals.
 */
package de.valrenia.montageablage

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ExifInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.math.abs

/**
 * Ermittelt Standort-Fixes und schreibt sie als GPS-EXIF.
 *
 * - [Fix.isFresh]: Fix höchstens [MAX_AGE_MS] alt.
 * - [Fix.isAccurate]: Genauigkeit zwischen 0,1 m und [ACCURACY_WARN_M].
 * Der Fused Provider (Android 12+) wird zuerst angefragt.
 */
object PhotoLocationHelper {

    /** Älter als 60 s gilt als veraltet (z. B. altes Netzwerk-Cache). */
    private const val MAX_AGE_MS = 60_000L

    /** Obergrenze der Genauigkeit in Metern für [Fix.isAccurate]. */
    const val ACCURACY_WARN_M = 30f

    /**
     * ageMs is never negative because emit clamps it, and an unknown accuracy of Float.MAX_VALUE
     * makes isAccurate false.
     */
    data class Fix(
        val location: Location,
        val accuracyM: Float,   // Float.MAX_VALUE wenn unbekannt
        val ageMs: Long
    ) {
        fun isFresh(): Boolean = ageMs <= MAX_AGE_MS
        /**
         * Accuracy 12.5 passes; 0.0, 45 or unknown fail.
         */
        fun isAccurate(): Boolean = accuracyM in 0.1f..ACCURACY_WARN_M
    }

    /**
     * The first call can arrive synchronously inside start, and later calls arrive on the main
     * looper.
     */
    interface Listener {
        fun onFix(fix: Fix?)
    }

    /**
     * Startet Standort-Updates. onFix(null) bedeutet: keine Standortberechtigung.
     */
    fun start(ctx: Context, listener: Listener): Session? {
        // Either permission is enough; with neither, the listener gets onFix(null) and no Session
        // exists.
        if (!hasFineLocation(ctx) && !hasCoarseLocation(ctx)) {
            listener.onFix(null)
            return null
        }
        // A missing LocationManager returns null without notifying the listener.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null

        val main = Handler(Looper.getMainLooper())
        // Captured by the initial emit, the update callbacks and Session.lastLocation, so all
        // three see the same latest fix.
        var lastEmitted: Location? = null

        // Zuletzt bekannten Fix sofort melden.
        val initial = bestLastKnown(lm)
        if (initial != null) {
            lastEmitted = initial
            emit(listener, initial)
        }

        val listenerLm = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                val last = lastEmitted
                if (last == null || isBetter(location, last)) {
                    lastEmitted = location
                    emit(listener, location)
                }
            }
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }

        val providers = mutableListOf<String>()
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER)
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            lm.isProviderEnabled(LocationManager.FUSED_PROVIDER)
        ) {
            // Index 0 makes the fused provider the first one registered.
            providers.add(0, LocationManager.FUSED_PROVIDER)
        }

        for (p in providers) {
            try {
                // Minimum interval 1000 ms and minimum distance 0.5 m; a failing provider is
                // skipped so the others still register.
                lm.requestLocationUpdates(p, 1000L, 0.5f, listenerLm, Looper.getMainLooper())
            } catch (_: Exception) { /* Provider nicht verfügbar */ }
        }

        return Session(lm, listenerLm, main) { lastEmitted }
    }

    private fun emit(listener: Listener, location: Location?) {
        if (location == null) {
            listener.onFix(null)
            return
        }
        // A fix timestamped ahead of the system clock yields age 0, not a negative value.
        val age = (System.currentTimeMillis() - location.time).coerceAtLeast(0L)
        val acc = if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE
        listener.onFix(Fix(location, acc, age))
    }

    class Session(
        private val lm: LocationManager,
        private val listener: LocationListener,
        private val handler: Handler,
        private val lastProvider: () -> Location?,
    ) {
        fun lastLocation(): Location? = lastProvider()

        fun stop() {
            try { lm.removeUpdates(listener) } catch (_: Exception) {}
            handler.removeCallbacksAndMessages(null)
        }
    }

    /** Schreibt GPS-EXIF in das aufgenommene JPEG. */
    fun writeExifGps(file: File, location: Location?): Boolean {
        // A null location, a missing file, a non-regular file or any EXIF read or write error
        // gives false.
        if (location == null || !file.isFile) return false
        return try {
            val exif = ExifInterface(file.absolutePath)
            val lat = location.latitude
            val lon = location.longitude
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDmsRational(lat))
            // The rational holds the absolute value, so the sign lives only in the reference
            // letter.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (lat >= 0) "N" else "S")
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDmsRational(lon))
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (lon >= 0) "E" else "W")
            if (location.hasAltitude()) {
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, formatExifRational(abs(location.altitude)))
                // "0" means above sea level and "1" below, with the magnitude stored separately.
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF,
                    if (location.altitude >= 0) "0" else "1")
            }
            if (location.hasAccuracy()) {
                // Accuracy is rounded to whole metres, so 4.6 is written as "5".
                exif.setAttribute("UserComment", "GPS accuracy +/- ${"%.0f".format(location.accuracy)} m")
            }
            exif.saveAttributes()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Example: 10.125 gives deg 10, minFull 7.5, min 7, sec 30, producing "10/1,7/1,300000/10000".
     */
    private fun toDmsRational(coordinate: Double): String {
        val absVal = abs(coordinate)
        val deg = absVal.toInt()
        val minFull = (absVal - deg) * 60
        val min = minFull.toInt()
        val sec = (minFull - min) * 60
        return "$deg/1,$min/1,${(sec * 10000).toLong().coerceAtLeast(0)}/10000"
    }

    /**
     * Truncates to thousandths, e.g. 123.4567 becomes "123456/1000".
     */
    private fun formatExifRational(value: Double): String =
        "${(value * 1000).toLong().coerceAtLeast(0)}/1000"

    fun hasFineLocation(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun hasCoarseLocation(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Providers that throw or have no last fix are skipped, and the remaining fixes compete
     * through isBetter.
     */
    private fun bestLastKnown(lm: LocationManager): Location? {
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) LocationManager.FUSED_PROVIDER else null,
        ).filterNotNull()
        var best: Location? = null
        for (p in providers) {
            val loc = try { lm.getLastKnownLocation(p) } catch (_: Exception) { null } ?: continue
            if (best == null || isBetter(loc, best)) best = loc
        }
        return best
    }

    /**
     * A candidate more than 30 s newer wins and one more than 30 s older loses. Otherwise a
     * smaller accuracy radius wins, with a missing accuracy counted as 999 m. A newer fix that is
     * less than 20 m worse also wins. Example: 10 s newer at 15 m against 5 m gives true, but at
     * 40 m it gives false.
     */
    private fun isBetter(candidate: Location, current: Location): Boolean {
        val timeDelta = candidate.time - current.time
        if (timeDelta > 30_000) return true
        if (timeDelta < -30_000) return false
        val accDelta = (if (candidate.hasAccuracy()) candidate.accuracy else 999f) -
            (if (current.hasAccuracy()) current.accuracy else 999f)
        if (accDelta < 0) return true
        if (accDelta > 50f && timeDelta < 0) return false
        return timeDelta > 0 && accDelta < 20f
    }
}
