package de.valrenia.montageablage

import java.util.Locale

/**
 * Erkennt Telefon- und E-Mail-Felder in den Zusatzdaten und baut daraus tel:/mailto:-Links.
 */
object ContactFieldHelper {

    /** Wortteile, an denen ein Telefonfeld erkannt wird (Schlüssel oder Anzeigename). */
    private val PHONE_WORDS = listOf(
        "telefon", "rufnummer", "handy", "mobil", "phone", "festnetz", "fax",
    )
    /** Kurzformen, die nur als eigenes Wort zählen (sonst träfe „tel“ auch „Bestellnummer“). */
    private val PHONE_TOKENS = setOf("tel", "fon", "mob")

    private val EMAIL_RE = Regex("^[^@\\s<>(),;:]+@[^@\\s<>(),;:]+\\.[A-Za-z]{2,}$")

    fun isPhoneKey(key: String): Boolean {
        val k = key.trim().lowercase(Locale.GERMANY)
        if (k.isEmpty() || isEmailKey(k)) return false
        if (PHONE_WORDS.any { k.contains(it) }) return true
        return k.split(Regex("[^a-zäöüß]+")).any { it in PHONE_TOKENS }
    }

    fun isEmailKey(key: String): Boolean {
        val k = key.trim().lowercase(Locale.GERMANY)
        return k.contains("mail")
    }

    /** Trennt Mehrfachwerte („0171 123, 0221 456“ oder Zeilen) in einzelne, nicht leere Einträge. */
    fun splitMultiValue(value: String): List<String> =
        value.split(',', ';', '\n', '|')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "-" && !it.equals("null", ignoreCase = true) }
            .distinct()

    /** „tel:+49171…“ aus einer Nummer; null, wenn zu wenige Ziffern für eine Rufnummer. */
    fun telUri(number: String): String? {
        val s = number.trim()
        val digits = s.filter { it.isDigit() }
        if (digits.length < 3) return null
        val plus = s.trimStart().startsWith("+")
        return "tel:" + (if (plus) "+" else "") + digits
    }

    /** „mailto:name@firma.de“; null, wenn der Text keine E-Mail-Adresse ist. */
    fun mailtoUri(email: String): String? {
        val s = email.trim().removePrefix("mailto:").trim()
        if (!EMAIL_RE.matches(s)) return null
        return "mailto:$s"
    }
}
