/*
 * Turns free-form phone strings into digit-only forms for matching. normalize strips non-digits,
 * rejects fewer than six digits, drops a leading 00, then replaces a national leading 0 with the
 * country prefix. For example, "0170 1234567" becomes "491701234567". matchKeys collects that
 * canonical form together with the raw digits and their with-prefix and with-0 variants.
 */
package de.valrenia.montageablage

import java.util.LinkedHashSet

/**
 * E.164-ähnliche Normalisierung für robustes Matching.
 * Default-Länderpräfix: 49 (Deutschland).
 */
object PhoneNormalizer {

    private const val DEFAULT_COUNTRY = "49"

    fun digitsOnly(raw: String): String = raw.replace(Regex("\\D"), "")

    /** Liefert eine kanonische Ziffern-Form (z.B. "491701234567") oder null. */
    fun normalize(raw: String, defaultCountry: String = DEFAULT_COUNTRY): String? {
        var d = digitsOnly(raw)
        if (d.length < 6) return null
        if (d.startsWith("00")) d = d.drop(2)            // 00-Prefix entfernen
        if (d.startsWith("0") && defaultCountry.isNotEmpty()) {
            d = defaultCountry + d.drop(1)             // nationale 0 -> Landes-Prefix
        }
        return d.ifEmpty { null }
    }

    /** Schlüssel für Übereinstimmungssuche (mehrere Kandidaten). */
    fun matchKeys(raw: String, defaultCountry: String = DEFAULT_COUNTRY): Set<String> {
        // Insertion order keeps the canonical form first, and the set collapses variants that
        // coincide.
        val keys = LinkedHashSet<String>()
        normalize(raw, defaultCountry)?.let { keys.add(it) }
        val d = digitsOnly(raw)
        if (d.length >= 6) {
            keys.add(d)
            // Variante mit/ohne führender 0
            if (d.startsWith("0") && defaultCountry.isNotEmpty()) keys.add(defaultCountry + d.drop(1))
            // Any digit string starting with the country code gets a national variant, e.g.
            // "491701234567" adds "01701234567".
            if (d.startsWith(defaultCountry) && d.length > defaultCountry.length) keys.add("0" + d.drop(defaultCountry.length))
        }
        return keys
    }
}
