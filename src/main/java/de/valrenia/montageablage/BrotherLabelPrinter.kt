/*
 * Renders an inventory number as a QR code plus large text on a white bitmap and hands it to the
 * Android print dialog. printInventoryLabel picks the pixel size from a band width and builds the
 * image with buildLabelBitmap. It then sets PrintHelper to fit, monochrome and landscape before
 * printing. buildLabelBitmap puts the QR square on the left and the number to its right, shrinking
 * the text when it is too wide.
 */
package de.valrenia.montageablage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

import androidx.print.PrintHelper

/**
 * Druckt Inventar-QR-Etiketten ueber den System-Druckdialog
 * ([PrintHelper.printBitmap]).
 */
object BrotherLabelPrinter {

    /** Standard-Bandbreiten. */
    enum class BandWidth(val mm: Int, val label: String, val widthPx: Int, val heightPx: Int) {
        MM_12(12, "12 mm", 720, 220),
        MM_18(18, "18 mm", 820, 280),
        MM_24(24, "24 mm", 900, 360),
        MM_36(36, "36 mm", 1100, 480),
        ;

        companion object {
            /**
             * Unknown widths fall back to 24 mm, e.g. fromMm(30) returns MM_24.
             */
            fun fromMm(mm: Int): BandWidth =
                values().firstOrNull { it.mm == mm } ?: MM_24
        }
    }

    /**
     * Erzeugt ein Etiketten-Motiv und oeffnet den System-Druckdialog.
     *
     * @return false wenn kein Druckdienst / Bitmap nicht erzeugt werden konnte
     */
    fun printInventoryLabel(
        ctx: Context,
        inventoryNumber: String,
        name: String = "",
        jobName: String = "Musterfirma Inventar",
        bandMm: Int = FolderPrefs.brotherBandWidthMm(ctx),
    ): Boolean {
        val band = BandWidth.fromMm(bandMm)
        val bitmap = buildLabelBitmap(
            inventoryNumber,
            band.widthPx,
            band.heightPx,
        ) ?: return false

        return try {
            val helper = PrintHelper(ctx)
            helper.scaleMode = PrintHelper.SCALE_MODE_FIT
            helper.colorMode = PrintHelper.COLOR_MODE_MONOCHROME
            helper.orientation = PrintHelper.ORIENTATION_LANDSCAPE
            val title = inventoryNumber.trim().ifBlank { jobName }
            helper.printBitmap(title, bitmap)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** QR + grosse Inventarnummer. Name bewusst NICHT aufs Etikett. */
    fun buildLabelBitmap(
        inventoryNumber: String,
        widthPx: Int = 900,
        heightPx: Int = 360,
    ): Bitmap? {
        val nr = inventoryNumber.trim()
        // A blank number yields no bitmap, which printInventoryLabel reports as false.
        if (nr.isEmpty()) return null

        val out = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)

        // Margin is 8 % of the height but at least 12 px: 360 px high gives 28.8 px.
        val margin = (heightPx * 0.08f).coerceAtLeast(12f)
        // The QR fills the height minus both margins, e.g. 360 - 57.6 gives 302 px. It is clamped
        // to 80..heightPx-16, which needs a heightPx of at least 96.
        val qrSize = (heightPx - margin * 2).toInt().coerceIn(80, heightPx - 16)
        val qr = InventoryQrHelper.encodeBitmap(nr, qrSize) ?: return null

        canvas.drawBitmap(qr, margin, (heightPx - qrSize) / 2f, null)

        // Text starts one margin right of the QR: 28.8 + 302 + 28.8 = 359.6 px for the 24 mm band,
        // leaving 900 - 28.8 - 359.6 = 511.6 px of width.
        val qrRight = margin + qrSize + margin
        val textLeft = qrRight
        val textRightMax = widthPx - margin
        val maxTextWidth = (textRightMax - textLeft).coerceAtLeast(40f)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.LEFT
        }

        // Nummer fuellt die Leiste; bei Ueberbreite wird sie verkleinert.
        var textSize = heightPx * 0.42f
        paint.textSize = textSize
        val bounds = Rect()
        paint.getTextBounds(nr, 0, nr.length, bounds)
        // Shrinks the text in proportion to the overflow, but not below 18 % of the height. For a
        // 360 px label it starts at 151.2 px with a floor of 64.8 px, and the floor wins over
        // fitting.
        if (bounds.width() > maxTextWidth && bounds.width() > 0) {
            textSize = textSize * (maxTextWidth / bounds.width())
            textSize = textSize.coerceAtLeast(heightPx * 0.18f)
            paint.textSize = textSize
            // Measures again so the baseline below uses the final text size.
            paint.getTextBounds(nr, 0, nr.length, bounds)
        }

        // bounds.bottom is the descent below the baseline, so subtracting it centres the measured
        // glyph box on heightPx / 2.
        val baseline = (heightPx + bounds.height()) / 2f - bounds.bottom
        canvas.drawText(nr, textLeft, baseline, paint)

        return out
    }

    /**
     * Accepts a name only for older callers; it is ignored and the call forwards to the
     * three-parameter version.
     */
    @Deprecated("Name erscheint nicht auf dem Etikett; nur Inventarnummer + QR")
    fun buildLabelBitmap(
        inventoryNumber: String,
        name: String,
        widthPx: Int = 900,
        heightPx: Int = 360,
    ): Bitmap? = buildLabelBitmap(inventoryNumber, widthPx, heightPx)
}
