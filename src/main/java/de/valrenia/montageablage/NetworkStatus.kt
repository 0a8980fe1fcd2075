package de.valrenia.montageablage

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Grobe Online-Erkennung über die Fähigkeiten des aktiven Netzes, ohne Ping. */
object NetworkStatus {

    fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(net) ?: return false
        // This needs the internet capability plus one of these transports; other transports count
        // as offline. Validation is not checked.
        return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
    }

    fun formatSyncLabel(ts: Long): String {
        // A zero or negative timestamp means never synced and shows a dash.
        if (ts <= 0L) return "–"
        // The format has no year and uses 24-hour time in the device time zone.
        return SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY).format(Date(ts))
    }
}
