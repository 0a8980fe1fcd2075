/*
 * Lays a brand overlay over the activity's content view, then after durationMs fades it out over
 * 220 ms and removes it.
 */
package de.valrenia.montageablage

import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

/** Zeigt kurz ein Marken-Overlay ueber der geladenen Activity. */
fun AppCompatActivity.showBrandSplashOverlay(durationMs: Long = 750L) {
    val root = findViewById<ViewGroup>(android.R.id.content) ?: return
    val overlay = layoutInflater.inflate(R.layout.overlay_brand_splash, root, false)
    root.addView(overlay)
    overlay.postDelayed({
        // Skips the fade if the overlay has already been detached from its parent.
        if (overlay.parent == null) return@postDelayed
        overlay.animate()
            .alpha(0f)
            .setDuration(220L)
            .withEndAction { (overlay.parent as? ViewGroup)?.removeView(overlay) }
            .start()
    }, durationMs)
}
