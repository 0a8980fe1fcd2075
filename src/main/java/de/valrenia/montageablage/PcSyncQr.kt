package de.valrenia.montageablage

import android.net.Uri
import android.util.Base64

import org.json.JSONObject

import kotlin.text.Charsets

/**
 * Parse PC sync QR codes.
 *
 *   netdate://pcsync?d=<base64url-json>   (preferred)
 *   netdate://pcsync?host=…&port=…&pin=…&alias=…
 *   JSON: {"host":"…","port":18765,"pin":"…","alias":"…"}
 */
object PcSyncQr {
    data class Payload(
        val host: String,
        val port: Int,
        val pin: String,
        val alias: String
    )

    fun parse(raw: String): Payload? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        if (s.startsWith("{")) return fromJson(JSONObject(s))

        val uri = try {
            Uri.parse(s)
        } catch (_: Exception) {
            null
        }
        if (uri != null && uri.scheme.equals("netdate", ignoreCase = true) &&
            uri.host.equals("pcsync", ignoreCase = true)
        ) {
            val d = uri.getQueryParameter("d")
            // A non-blank d takes priority; if it fails to decode, parse returns null without
            // falling back to the plain parameters.
            if (!d.isNullOrBlank()) {
                val json = decodeBase64Url(d) ?: return null
                return fromJson(JSONObject(json))
            }
            val host = uri.getQueryParameter("host")?.trim().orEmpty()
            val pin = uri.getQueryParameter("pin")?.trim().orEmpty()
            // A missing or non-numeric port falls back to the default and is then clamped into
            // 1..65535.
            val port = uri.getQueryParameter("port")?.toIntOrNull() ?: 18765
            val alias = uri.getQueryParameter("alias")?.trim().orEmpty()
            if (host.isNotEmpty() && pin.isNotEmpty()) {
                return Payload(host, port.coerceIn(1, 65535), pin, alias)
            }
        }
        return null
    }

    private fun fromJson(o: JSONObject): Payload? {
        val host = o.optString("host", "").trim()
        val pin = o.optString("pin", "").trim()
        if (host.isEmpty() || pin.isEmpty()) return null
        val port = o.optInt("port", 18765).coerceIn(1, 65535)
        // An empty alias falls back to the name field and may still end up empty.
        val alias = o.optString("alias", "").trim().ifBlank {
            o.optString("name", "").trim()
        }
        return Payload(host, port, pin, alias)
    }

    private fun decodeBase64Url(encoded: String): String? {
        return try {
            // Maps the URL-safe alphabet back to standard Base64 and restores padding, e.g. a
            // 10-character string gets two = signs.
            var b64 = encoded.replace('-', '+').replace('_', '/')
            while (b64.length % 4 != 0) b64 += "="
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            String(bytes, Charsets.UTF_8)
        } catch (_: Exception) {
            // Invalid Base64 yields null, which parse turns into a null result.
            null
        }
    }
}
