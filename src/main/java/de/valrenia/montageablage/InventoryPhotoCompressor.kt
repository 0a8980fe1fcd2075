/*
 * Shrinks a photo, given as a content Uri or a file, into a JPEG in the app cache of at most
 * maxBytes. Both public entry points read the whole source into memory and pass the bytes to
 * compressBytesToFile. That method decodes with power-of-two subsampling, applies the EXIF
 * rotation and scales the long side to MAX_SIDE. It then re-encodes with falling quality and size
 * until the data fits. An unreadable source, a caught exception or an encoding that stays too
 * large all give null.
 */
package de.valrenia.montageablage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Verkleinert Inventar-Fotos auf maximal [MAX_BYTES] Bytes (z. B. 500 KB).
 */
object InventoryPhotoCompressor {
    const val MAX_BYTES = 500 * 1024

    /**
     * Long-side target in pixels; subsampling only brings the decode under twice this value, and
     * the filtered rescale does the rest.
     */
    private const val MAX_SIDE = 1600

    fun compressToFile(context: Context, source: Uri, maxBytes: Int = MAX_BYTES): File? {
        return try {
            // A null stream from the resolver returns null, and any exception from reading or
            // compressing is caught and also gives null.
            val bytes = context.contentResolver.openInputStream(source)?.use { it.readBytes() } ?: return null
            compressBytesToFile(context, bytes, maxBytes)
        } catch (_: Exception) {
            null
        }
    }

    fun compressFileToFile(context: Context, source: File, maxBytes: Int = MAX_BYTES): File? {
        return try {
            compressBytesToFile(context, source.readBytes(), maxBytes)
        } catch (_: Exception) {
            null
        }
    }

    private fun compressBytesToFile(context: Context, bytes: ByteArray, maxBytes: Int): File? {
        // A bounds-only decode fills outWidth and outHeight without allocating pixels;
        // non-positive values mean the bytes could not be decoded as an image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        val maxSrcSide = maxOf(bounds.outWidth, bounds.outHeight)
        // The sample size doubles while the long side stays above 3200 px; for 6000 px, 6000/1 >
        // 3200 but 6000/2 = 3000 stops it at sample 2.
        while (maxSrcSide / sample > MAX_SIDE * 2) sample *= 2

        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts) ?: return null
        bitmap = applyExifRotation(bytes, bitmap)

        val w = bitmap.width
        val h = bitmap.height
        if (max(w, h) > MAX_SIDE) {
            // For example, 3000 x 2000 gives scale 1600/3000 and so 1600 x 1067, and max(1, …)
            // keeps each side at least one pixel.
            val scale = MAX_SIDE / max(w, h).toFloat()
            val nw = max(1, (w * scale).roundToInt())
            val nh = max(1, (h * scale).roundToInt())
            val scaled = Bitmap.createScaledBitmap(bitmap, nw, nh, true)
            // createScaledBitmap can return the same instance, so the source is recycled only when
            // a new bitmap was made.
            if (scaled != bitmap) bitmap.recycle()
            bitmap = scaled
        }

        val out = File(context.cacheDir, "inv_photo_${System.currentTimeMillis()}.jpg")
        var quality = 88
        var scaleFactor = 1f
        var written = false

        // Quality drops by 8 from 88 to 40 over seven tries. After that the dimensions shrink by
        // 0.85 and quality restarts at 70, falling by 8 again, so the tenth try is quality 54 at
        // 0.85 scale.
        repeat(10) {
            val toEncode = if (scaleFactor < 0.999f) {
                val nw = max(320, (bitmap.width * scaleFactor).roundToInt())
                val nh = max(320, (bitmap.height * scaleFactor).roundToInt())
                Bitmap.createScaledBitmap(bitmap, nw, nh, true)
            } else {
                bitmap
            }
            val stream = ByteArrayOutputStream()
            toEncode.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            if (toEncode !== bitmap) toEncode.recycle()
            val data = stream.toByteArray()
            if (data.size <= maxBytes) {
                out.outputStream().use { it.write(data) }
                written = true
                return@repeat
            }
            if (quality > 45) {
                quality -= 8
            } else {
                scaleFactor *= 0.85f
                quality = 70
            }
        }

        if (!written) {
            // If no try fit, the fallback uses half the working size with a 320 px floor per side
            // and quality 40. If that is still above maxBytes, nothing is written and null is
            // returned.
            val last = Bitmap.createScaledBitmap(
                bitmap,
                max(320, (bitmap.width * 0.5f).roundToInt()),
                max(320, (bitmap.height * 0.5f).roundToInt()),
                true,
            )
            val stream = ByteArrayOutputStream()
            last.compress(Bitmap.CompressFormat.JPEG, 40, stream)
            if (last !== bitmap) last.recycle()
            val data = stream.toByteArray()
            if (data.size > maxBytes) {
                bitmap.recycle()
                return null
            }
            out.outputStream().use { it.write(data) }
        }

        bitmap.recycle()
        // The file is returned only if it exists and holds between 1 and maxBytes bytes.
        return out.takeIf { it.exists() && it.length() in 1..maxBytes.toLong() }
    }

    /**
     * Only orientations 90, 180 and 270 rotate the bitmap; other values and EXIF read errors
     * return the input unchanged. After a rotation the input is recycled, so callers must use only
     * the returned bitmap.
     */
    private fun applyExifRotation(bytes: ByteArray, bitmap: Bitmap): Bitmap {
        return try {
            val exif = ExifInterface(ByteArrayInputStream(bytes))
            val degrees = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees == 0f) return bitmap
            val matrix = Matrix().apply { postRotate(degrees) }
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            if (rotated != bitmap) bitmap.recycle()
            rotated
        } catch (_: Exception) {
            bitmap
        }
    }
}
