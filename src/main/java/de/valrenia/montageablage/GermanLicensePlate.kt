/*
 * Builds a custom View that draws a German number plate. createView normalizes the text and passes
 * it with a Size to PlateView. There, padding, band width, corner radius and font size all derive
 * from the text size, so both Size values keep the same proportions. onMeasure sizes the view from
 * the text width and font metrics, and onDraw paints in layers inside the padding: white body,
 * blue band with "D", yellow dots, border, then the plate text.
 */
package de.valrenia.montageablage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

/**
 * Zeichnet ein deutsches Kfz-Kennzeichen: weißes Schild mit schwarzem Rand, blauem EU-Feld
 * mit „D“ links und dem Kennzeichen in Großbuchstaben.
 */
object GermanLicensePlate {

    /**
     * Text size in sp for each variant, converted to pixels in PlateView.
     */
    enum class Size(val textSp: Float) { SMALL(13f), LARGE(22f) }

    fun createView(ctx: Context, plate: String, size: Size): View =
        PlateView(ctx, normalize(plate), size).apply {
            // The accessibility text uses the trimmed input, not the uppercased form.
            contentDescription = plate.trim()
        }

    /** „k ab 123“ → „K AB 123“; mehrfache Leerzeichen werden zu einem. */
    private fun normalize(plate: String): String =
        plate.trim().uppercase(Locale.GERMANY).replace(Regex("\\s+"), " ")

    private class PlateView(ctx: Context, private val text: String, size: Size) : View(ctx) {
        private val density = resources.displayMetrics.density
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            // scaledDensity makes the plate follow the user's font-size setting.
            textSize = size.textSp * resources.displayMetrics.scaledDensity
        }
        private val euTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.DEFAULT_BOLD
            textSize = textPaint.textSize * 0.55f
            textAlign = Paint.Align.CENTER
        }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.BLACK
        }
        // Example: density 2 with LARGE gives a 4 px stroke; the result is never below 1 px.
        private val stroke = max(1f, density * (if (size == Size.LARGE) 2f else 1.5f))
        private val padH = textPaint.textSize * 0.45f
        private val padV = textPaint.textSize * 0.22f
        private val euWidth = textPaint.textSize * 0.9f
        private val radius = textPaint.textSize * 0.18f

        init {
            border.strokeWidth = stroke
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val fm = textPaint.fontMetrics
            // Width adds both border strokes, the blue band, padding on both sides of the text,
            // and the measured text width; resolveSize then respects the parent's limits.
            val w = ceil(stroke * 2 + euWidth + padH * 2 + textPaint.measureText(text)).toInt()
            val h = ceil(stroke * 2 + padV * 2 + (fm.descent - fm.ascent)).toInt()
            setMeasuredDimension(
                resolveSize(w + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(h + paddingTop + paddingBottom, heightMeasureSpec),
            )
        }

        override fun onDraw(canvas: Canvas) {
            // Insets by half the stroke because the border is drawn centered on its path and would
            // otherwise be clipped at the view edges.
            val half = stroke / 2f
            val outer = RectF(
                paddingLeft + half, paddingTop + half,
                width - paddingRight - half, height - paddingBottom - half,
            )
            fill.color = Color.WHITE
            canvas.drawRoundRect(outer, radius, radius, fill)
            // Blaues EU-Feld mit „D“
            val eu = RectF(outer.left, outer.top, outer.left + euWidth, outer.bottom)
            fill.color = EU_BLUE
            canvas.save()
            // Clipping the full rounded rectangle to the band gives blue with rounded left corners
            // and a straight right edge.
            canvas.clipRect(eu)
            canvas.drawRoundRect(outer, radius, radius, fill)
            canvas.restore()
            // Places the baseline 12 % of the band height above its bottom, raised by the descent
            // so the "D" stays inside.
            val dY = eu.bottom - (eu.height() * 0.12f) - euTextPaint.descent()
            canvas.drawText("D", eu.centerX(), dY, euTextPaint)
            // Sternenkranz angedeutet als gelber Ring
            fill.color = EU_YELLOW
            val ringR = eu.width() * 0.22f
            val ringY = eu.top + eu.height() * 0.3f
            // Twelve dots 30° apart on a circle with a radius of 22 % of the band width, centred
            // 30 % down the band; each dot has a radius of at least 0.8 px.
            for (i in 0 until 12) {
                val a = Math.toRadians(i * 30.0)
                canvas.drawCircle(
                    eu.centerX() + (ringR * Math.cos(a)).toFloat(),
                    ringY + (ringR * Math.sin(a)).toFloat(),
                    max(0.8f, eu.width() * 0.035f),
                    fill,
                )
            }
            // The border is drawn after the blue band so it covers the band's outer edge.
            canvas.drawRoundRect(outer, radius, radius, border)
            // Kennzeichen vertikal zentriert
            val fm = textPaint.fontMetrics
            val textX = eu.right + padH
            // Ascent is negative, so subtracting the midpoint of ascent and descent centres the
            // glyphs vertically on the plate.
            val textY = outer.centerY() - (fm.ascent + fm.descent) / 2f
            canvas.drawText(text, textX, textY, textPaint)
        }
    }

    private val EU_BLUE = Color.rgb(0, 51, 153)
    private val EU_YELLOW = Color.rgb(255, 204, 0)
}
