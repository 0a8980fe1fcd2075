package de.valrenia.montageablage

import android.net.Uri
import android.util.Base64
import org.json.JSONObject

/**
 * Einrichtungs-QR bzw. Link `netdate://setup` mit Server-Adresse und Zugangsdaten.
 *
 *   netdate://setup?d=<base64url-json>   (bevorzugt)
 *   netdate://setup?url=…&user=…&password=…&setup_token=…&require_password_change=1
 *   JSON: {"url":"…","username":"…","password":"…","setup_token":"…","require_password_change":true}
 *
 * Gleichwertige Schlüssel: url / base_url / api_url / server, username / user,
 * password / pw, setup_token / token, require_password_change / must_change_password / pwchange.
 */
object AppSetupQr {
    data class Payload(
        val baseUrl: String,
        val username: String,
        val password: String,
        val setupToken: String,
        val requirePasswordChange: Boolean,
    )

    /**
     * Order inside each list matters: the first key with a non-blank value wins, so "url" beats
     * "server" when both are present.
     */
    private val URL_KEYS = listOf("url", "base_url", "baseUrl", "api_url", "apiUrl", "server")
    private val USER_KEYS = listOf("username", "user")
    private val PASS_KEYS = listOf("password", "pw")
    private val TOKEN_KEYS = listOf("setup_token", "setupToken", "token")
    private val CHANGE_KEYS = listOf("require_password_change", "requirePasswordChange", "must_change_password", "pwchange")

    /**
     * Returns null for empty input, a wrong scheme or host, an undecodable d parameter, or a
     * missing server address.
     */
    fun parse(raw: String): Payload? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        /**
         * A leading brace marks raw JSON; malformed JSON becomes null through runCatching.
         */
        if (s.startsWith("{")) {
            return runCatching { fromJson(JSONObject(s)) }.getOrNull()
        }
        val uri = try {
            Uri.parse(s)
        } catch (_: Exception) {
            null
        } ?: return null
        if (!uri.scheme.equals("netdate", ignoreCase = true) || !uri.host.equals("setup", ignoreCase = true)) {
            return null
        }
        val d = uri.getQueryParameter("d")
        /**
         * A non-blank d overrides every plain parameter, even when d fails to decode, in which
         * case the result is null.
         */
        if (!d.isNullOrBlank()) {
            val json = decodeBase64Url(d) ?: return null
            return runCatching { fromJson(JSONObject(json)) }.getOrNull()
        }
        /**
         * Blank parameters are skipped, so url=&server=x yields x; when no key matches the result
         * is "".
         */
        fun q(keys: List<String>): String =
            keys.firstNotNullOfOrNull { k -> uri.getQueryParameter(k)?.takeIf { it.isNotBlank() } }.orEmpty()
        return build(
            q(URL_KEYS), q(USER_KEYS), q(PASS_KEYS), q(TOKEN_KEYS), isTrue(q(CHANGE_KEYS)),
        )
    }

    private fun fromJson(o: JSONObject): Payload? {
        fun str(keys: List<String>): String = keys.firstNotNullOfOrNull { k ->
            if (o.has(k) && !o.isNull(k)) o.optString(k, "").takeIf { it.isNotBlank() } else null
        }.orEmpty()
        // Only the first change key present is read, even if it is false:
        // {"must_change_password":"0","pwchange":"1"} gives false. JSON true is stringified to
        // "true" and the number 1 to "1".
        val change = CHANGE_KEYS.firstOrNull { o.has(it) && !o.isNull(it) }
            ?.let { isTrue(o.opt(it)?.toString().orEmpty()) } ?: false
        return build(str(URL_KEYS), str(USER_KEYS), str(PASS_KEYS), str(TOKEN_KEYS), change)
    }

    /** Ohne Server-Adresse ist der Code keine Einrichtung. */
    private fun build(url: String, user: String, pass: String, token: String, change: Boolean): Payload? {
        val u = url.trim()
        if (u.isEmpty()) return null
        // Username and token are trimmed, but the password is kept exactly, so leading or trailing
        // spaces in it survive.
        return Payload(u, user.trim(), pass, token.trim(), change)
    }

    /**
     * Compared after trim and lowercase, so "Ja" and " ON " count as true; anything else, such as
     * "2", is false.
     */
    private fun isTrue(v: String): Boolean =
        v.trim().lowercase() in setOf("1", "true", "yes", "ja", "on")

    private fun decodeBase64Url(encoded: String): String? = try {
        // Maps the URL-safe alphabet back to standard base64 and pads to a multiple of four: a
        // 22-character input gets two "=" appended.
        var b64 = encoded.trim().replace('-', '+').replace('_', '/')
        while (b64.length % 4 != 0) b64 += "="
        String(Base64.decode(b64, Base64.DEFAULT), Charsets.UTF_8)
    } catch (_: Exception) {
        null
    }
}
