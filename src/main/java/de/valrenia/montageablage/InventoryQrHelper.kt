/*
 * Turns trimmed text into a black-and-white QR code bitmap. It returns null for blank text or when
 * the ZXing encoder throws.
 */
package de.valrenia.montageablage

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object InventoryQrHelper {
    fun encodeBitmap(text: String, sizePx: Int = 256): Bitmap? {
        val value = text.trim()
        if (value.isEmpty()) return null
        return try {
            // The code uses medium error correction and a one-module quiet zone, and the UTF-8
            // character set covers characters outside Latin-1.
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
            val matrix = MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            // The bitmap size is read from the matrix, not from sizePx, because the writer may
            // return a larger matrix.
            val w = matrix.width
            val h = matrix.height
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
                for (y in 0 until h) {
                    for (x in 0 until w) {
                        // Set modules become black pixels and all others white, one setPixel call
                        // per pixel.
                        bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
            }
        } catch (_: Exception) {
            null
        }
    }
}
