/*
 * Draws a square, round badge: a disc coloured by year, tick marks and a dark arc on its rim, the
 * twelve month numbers around the ring with the due month turned to the top and drawn larger, and
 * the year's last two digits in a small central circle. setDueDateIso parses a date string into
 * dueYear and dueMonth, sets hasDate and invalidates. onDraw reads that state; with no valid date
 * it draws only a grey disc with a dash in the centre. The paints are shared fields, so each
 * drawing step sets its own size, width and colour before it uses one.
 */
package de.valrenia.montageablage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import java.time.LocalDate
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class TuvInspectionSticker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * While false, onDraw ignores dueMonth and dueYear and draws the empty badge.
     */
    private var hasDate = false
    /** 1–12 = TÜV-Fälligkeitsmonat (oben) */
    private var dueMonth = 1
    /**
     * Only a default: each accepted date overwrites it, and a rejected date clears only hasDate,
     * so the last accepted year and month stay stored.
     */
    private var dueYear = LocalDate.now().year

    /**
     * Used for both the outer disc and the centre disc; its colour is set again before each fill.
     */
    private val paintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val paintStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#1A1A1A")
    }
    private val paintText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#111111")
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }
    /**
     * Kept apart from paintText because its size and alpha change for every month label.
     */
    private val paintMonth = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#111111")
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }
    private val paintTick = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#111111")
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }

    /**
     * Only the first ten trimmed characters are checked, so "2027-03-15T10:00" is read as
     * 2027-03-15 and its day is ignored. Null, blank, the text null or any other shape clears
     * hasDate.
     */
    fun setDueDateIso(iso: String?) {
        val t = iso?.trim()?.take(10)
        if (t.isNullOrBlank() || t.equals("null", true) || !t.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) {
            hasDate = false
            invalidate()
            return
        }
        val parts = t.split("-")
        dueYear = parts[0].toIntOrNull() ?: LocalDate.now().year
        // Out-of-range months are clamped, e.g. "2027-13-01" puts month 12 on top and "2027-00-01"
        // puts month 1 there.
        dueMonth = (parts[1].toIntOrNull() ?: 1).coerceIn(1, 12)
        hasDate = true
        invalidate()
    }

    /**
     * Asks for 72 dp each way and lets resolveSize apply EXACTLY or AT_MOST specs; the smaller
     * side is used for both, e.g. AT_MOST 60 dp wide gives a 60 dp square.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = dp(72)
        val w = View.resolveSize(size, widthMeasureSpec)
        val h = View.resolveSize(size, heightMeasureSpec)
        val s = min(w, h)
        setMeasuredDimension(s, s)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // If the layout gives a non-square size, the badge uses the shorter side and sits in the
        // top-left corner.
        val size = min(width, height).toFloat()
        if (size <= 0f) return
        val cx = size / 2f
        val cy = size / 2f
        val r = size / 2f - dp(0.5f)

        paintFill.color = if (hasDate) colorForYear(dueYear) else Color.parseColor("#CBD5E1")
        canvas.drawCircle(cx, cy, r, paintFill)
        paintStroke.strokeWidth = dp(1.2f)
        paintStroke.color = Color.parseColor("#1A1A1A")
        // A stroke is centred on its path, so moving it half its width inward keeps the whole
        // outline inside the disc.
        canvas.drawCircle(cx, cy, r - paintStroke.strokeWidth / 2f, paintStroke)

        if (!hasDate) {
            drawCenterYear(canvas, cx, cy, r, "—")
            return
        }

        // 12 Ticks (jeder 30°)
        paintTick.strokeWidth = dp(1.0f)
        // Each tick is offset 15° from a month slot, so it falls midway between two labels,
        // running from 70% to 96% of r.
        for (i in 0 until 12) {
            val a = Math.toRadians(tickAngleDeg(i))
            val r0 = r * 0.70f
            val r1 = r * 0.96f
            val x0 = cx + (r0 * cos(a)).toFloat()
            val y0 = cy + (r0 * sin(a)).toFloat()
            val x1 = cx + (r1 * cos(a)).toFloat()
            val y1 = cy + (r1 * sin(a)).toFloat()
            canvas.drawLine(x0, y0, x1, y1, paintTick)
        }

        // Sektor: 60°, beginnend 15° vor der Position von Monat 11
        val ar = r - r * 0.15f / 2f
        val oval = RectF(cx - ar, cy - ar, cx + ar, cy + ar)
        val sweep = 60.0
        // With the arc radius at 0.925 r and a stroke of 0.15 r, the band covers 0.85 r to r.
        paintStroke.strokeWidth = r * 0.15f
        paintStroke.strokeCap = Paint.Cap.BUTT
        paintStroke.color = Color.parseColor("#111111")
        // The arc follows month 11 wherever it sits, e.g. due month 3 puts 11 at 150°, so the arc
        // runs 135° to 195° and covers the slots of months 11 and 12.
        canvas.drawArc(oval, (monthAngleDeg(11) - 15.0).toFloat(), sweep.toFloat(), false, paintStroke)

        // Monate 1–12
        for (m in 1..12) {
            val angleDeg = monthAngleDeg(m)
            val angleRad = Math.toRadians(angleDeg)
            val tr = r * 0.835f
            val tx = cx + (tr * cos(angleRad)).toFloat()
            val ty = cy + (tr * sin(angleRad)).toFloat()
            val isDue = (m == dueMonth)
            paintMonth.textSize = size * (if (isDue) 0.105f else 0.080f)
            paintMonth.alpha = if (isDue) 255 else 210
            // Each label is translated and rotated on its own; restore returns the canvas to
            // unrotated coordinates for the next one.
            canvas.save()
            canvas.translate(tx, ty)
            // The extra 90° makes each number upright at the top, e.g. at −90° the rotation is 0°,
            // and stand tangent to the ring elsewhere.
            canvas.rotate((angleDeg + 90.0).toFloat())
            // Half the sum of ascent and descent moves the baseline so the glyphs are centred on
            // the label point.
            val baseline = -(paintMonth.descent() + paintMonth.ascent()) / 2f
            canvas.drawText("$m", 0f, baseline, paintMonth)
            canvas.restore()
        }

        // Center: zweistellige Jahreszahl
        val yy = (dueYear % 100).toString().padStart(2, '0')
        drawCenterYear(canvas, cx, cy, r, yy)
    }

    /**
     * Overwrites the fill and stroke colours and the stroke width; onDraw sets them again on the
     * next pass before it draws the outer disc.
     */
    private fun drawCenterYear(canvas: Canvas, cx: Float, cy: Float, r: Float, label: String) {
        val cr = r * 0.36f
        paintFill.color = Color.parseColor("#F7F7F2")
        canvas.drawCircle(cx, cy, cr, paintFill)
        paintStroke.strokeWidth = dp(1.2f)
        paintStroke.color = Color.parseColor("#1A1A1A")
        canvas.drawCircle(cx, cy, cr, paintStroke)
        paintText.textSize = r * 0.50f
        paintText.color = Color.parseColor("#111111")
        val baseline = cy - (paintText.descent() + paintText.ascent()) / 2f
        canvas.drawText(label, cx, baseline, paintText)
    }

    /** Monat 1–12, fälliger Monat oben (−90° in Canvas-Koordinaten). */
    private fun monthAngleDeg(monthNo: Int): Double {
        // Adding 12 before the second % keeps the index within 0..11 even when % gives a negative
        // value. E.g. with due month 3: month 3 gives index 0 at −90° (straight up), and month 1
        // gives (−2 + 12) % 12 = 10, which is 210° clockwise.
        val tickIndex = ((monthNo - dueMonth) % 12 + 12) % 12
        return -90.0 + tickIndex * 30.0
    }

    private fun tickAngleDeg(tickIndex: Int): Double = -90.0 + tickIndex * 30.0 + 15.0

    /**
     * Converts dp to pixels with the display's density.
     */
    private fun dp(v: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics
    )

    /**
     * Truncates toward zero, so fractional pixels are dropped.
     */
    private fun dp(v: Int): Int = dp(v.toFloat()).toInt()

    companion object {
        fun colorForYear(year: Int): Int {
            val anchor = 2026
            val colors = listOf(
                "#0077C8",
                "#F7B500",
                "#8B4513",
                "#E85A9B",
                "#3D9B35",
                "#F07520"
            )
            // mod, unlike %, stays within 0..5 for years before the anchor: 2027 gives 1, 2025
            // gives −1 mod 6 = 5, and 2032 wraps back to 0.
            val idx = (year - anchor).mod(6)
            return Color.parseColor(colors[idx])
        }
    }
}
