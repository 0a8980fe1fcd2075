/*
 * Turns a project colour or a name into the colours and styled text used for appointment cards and
 * chips. It parses hex strings with a fallback, hashes a name into a stable pastel, and blends or
 * fades the project colour into borders, fills, shadows and gradients. It also builds spanned
 * labels. The object keeps no state, so calls can come in any order; applyCardChrome takes its
 * border colour from softCardStroke.
 */
package de.valrenia.montageablage

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.core.graphics.ColorUtils
import com.google.android.material.card.MaterialCardView
import java.util.Locale

object AppointmentTileStyle {

    /**
     * Takes the colour with or without a leading '#'; blank, "-" or "null" input returns fallback,
     * and any string Color.parseColor rejects returns it too.
     */
    fun parseHexColor(raw: String?, fallback: Int): Int {
        val s = raw?.trim() ?: return fallback
        if (s.isEmpty() || s == "-" || s.equals("null", ignoreCase = true)) return fallback
        return try {
            val normalized = if (s.startsWith("#")) s else "#$s"
            Color.parseColor(normalized)
        } catch (_: Exception) {
            fallback
        }
    }

    /** Pastellfarbe aus Anschluss-Text. */
    fun colorForAnschluss(name: String, fallback: Int): Int {
        val n = name.trim().lowercase(Locale.GERMANY)
        if (n.isEmpty() || n == "-") return fallback
        // The mask clears the sign bit so every modulo below is non-negative; the same trimmed,
        // lowercased name always gives the same colour.
        val h = n.hashCode() and 0x7fffffff
        val hue = (h % 360).toFloat()
        // Example: h = 7561 gives hue 1, sat 0.48 + 21 % 20 / 100 = 0.49 and value 0.68 + 1 / 100
        // = 0.69. Saturation can reach 0.67 and value 0.82 before the clamps cut them back.
        val sat = 0.48f + ((h / 360) % 20) / 100f
        val v = 0.68f + ((h / 7200) % 15) / 100f
        return Color.HSVToColor(floatArrayOf(hue, sat.coerceIn(0.4f, 0.65f), v.coerceIn(0.55f, 0.8f)))
    }

    /** Weiche Umrandung — Projektfarbe nur als dezenter Hinweis. */
    fun softCardStroke(projectColor: Int, baseBorder: Int): Int =
        ColorUtils.blendARGB(baseBorder, projectColor, 0.35f)

    fun softChipFill(projectColor: Int): Int =
        ColorUtils.setAlphaComponent(projectColor, 40)

    /** Lesbare Labelfarbe: sehr helle Farben werden zur Textbasis hin abgedunkelt. */
    fun readableLabelColor(color: Int, textBase: Int): Int {
        val lum = ColorUtils.calculateLuminance(color)
        // Only colours above 0.62 luminance are moved 62% of the way toward textBase, so mid and
        // dark colours pass through unchanged.
        return if (lum > 0.62) {
            ColorUtils.blendARGB(color, textBase, 0.62f)
        } else {
            color
        }
    }

    fun applyCardChrome(
        card: MaterialCardView,
        shell: View,
        projectColor: Int,
        baseCard: Int,
        baseBorder: Int,
        density: Float,
        elevated: Boolean = true
    ) {
        shell.setBackgroundColor(Color.TRANSPARENT)
        card.setCardBackgroundColor(baseCard)
        card.setStrokeColor(softCardStroke(projectColor, baseBorder))
        // Truncation would give 0 below density 0.91, so the floor keeps a visible stroke; density
        // 1 gives 1 px and density 2 gives 2 px.
        card.strokeWidth = (1.1f * density).toInt().coerceAtLeast(1)
        card.radius = 16f * density
        card.cardElevation = (if (elevated) 5f else 2.5f) * density
        card.maxCardElevation = 9f * density
        // The shadow colour setters exist only from API 28 on, so older devices keep the default
        // shadow colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val ambient = ColorUtils.setAlphaComponent(projectColor, 0x35)
            val spot = ColorUtils.setAlphaComponent(
                ColorUtils.blendARGB(projectColor, Color.BLACK, 0.25f),
                0x45
            )
            card.outlineAmbientShadowColor = ambient
            card.outlineSpotShadowColor = spot
        }
    }

    /**
     * The gradient runs top to bottom, from white tinted 18% with the project colour to the
     * project colour at alpha 48, inside a stroke at alpha 85.
     */
    fun chipBackground(projectColor: Int, density: Float): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                ColorUtils.blendARGB(Color.WHITE, projectColor, 0.18f),
                ColorUtils.setAlphaComponent(projectColor, 48)
            )
        ).apply {
            cornerRadius = 8f * density
            setStroke(
                (1f * density).toInt().coerceAtLeast(1),
                ColorUtils.setAlphaComponent(projectColor, 85)
            )
        }

    /** „Label ● Wert“ mit Punkt-Akzent und fettem Wert. */
    fun labeledDotValue(
        label: String,
        value: String,
        valueColor: Int,
        mutedLabelColor: Int
    ): CharSequence {
        // A blank value is shown as a dash, so the value span below never ends up empty.
        val safeValue = value.ifBlank { "–" }
        val full = "$label ● $safeValue"
        val span = SpannableString(full)
        span.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            label.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        span.setSpan(
            ForegroundColorSpan(mutedLabelColor),
            0,
            label.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The value colour starts right after the label, so the space and dot also take
        // valueColor. Bold starts two characters later, at the space after the dot. In "Typ ● 5"
        // that is offset 5.
        val vStart = label.length
        span.setSpan(
            ForegroundColorSpan(valueColor),
            vStart,
            full.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        span.setSpan(
            StyleSpan(Typeface.BOLD),
            vStart + 2,
            full.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return span
    }

    /** Legendenchip: „● A“ */
    fun legendDotLabel(letter: String, color: Int): CharSequence {
        // The whole string, dot and letter alike, takes the one colour.
        val text = "● $letter"
        return SpannableString(text).apply {
            setSpan(ForegroundColorSpan(color), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
