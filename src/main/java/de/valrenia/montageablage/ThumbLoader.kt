package de.valrenia.montageablage

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Lädt Vorschaubilder auf einem Hintergrund-Thread und begrenzt die Dekodiergröße
 * auf die Anzeigegröße. Dekodiert wird über [ImageLoader].
 */
object ThumbLoader {
    /**
     * All loads share three threads, so at most three decodes run at once and the rest queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    fun load(ctx: Context, imageView: ImageView, uri: Uri, sizePx: Int = 320) {
        val tag = uri.toString()
        // The tag marks which URI this view currently expects. The old image is cleared so a
        // recycled view shows nothing stale.
        imageView.tag = tag
        imageView.setImageDrawable(null)
        // The application context keeps queued tasks from holding the activity.
        val app = ctx.applicationContext
        executor.execute {
            val bm = ImageLoader.decode(app, uri, sizePx, sizePx)
            imageView.post {
                // Nur setzen, wenn die View inzwischen nicht für ein anderes Bild wiederverwendet wurde
                if (imageView.tag == tag) {
                    if (bm != null) imageView.setImageBitmap(bm)
                    else imageView.setImageResource(android.R.drawable.ic_menu_report_image)
                }
            }
        }
    }
}
