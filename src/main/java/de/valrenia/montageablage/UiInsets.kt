/*
 * apply switches the window off system-window fitting and installs a listener that recomputes
 * padding each time insets are dispatched. It then requests a dispatch, so the first padding
 * appears at once.
 */
package de.valrenia.montageablage

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

/**
 * Inhalt unter die Systemleisten legen und deren Abstände als Padding setzen;
 * ist eine bottomBar angegeben, erhält sie den unteren Abstand.
 */
object UiInsets {

    fun apply(activity: Activity, root: View, bottomBar: View? = null) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)

        ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // These values replace root's existing padding on all four sides; its bottom becomes
            // zero when a bottom bar takes that inset.
            view.updatePadding(
                left = bars.left,
                top = bars.top,
                right = bars.right,
                bottom = if (bottomBar != null) 0 else bars.bottom
            )
            // The bar keeps its own side and top padding; only its bottom is rewritten on each
            // dispatch.
            bottomBar?.updatePadding(
                left = bottomBar.paddingLeft,
                top = bottomBar.paddingTop,
                right = bottomBar.paddingRight,
                bottom = bars.bottom
            )
            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }
        root.requestApplyInsets()
    }
}
