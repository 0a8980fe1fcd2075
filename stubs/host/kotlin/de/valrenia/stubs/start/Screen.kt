/*
 * Part of the start harness (not app code): draws what an activity shows with Robolectric's native graphics into a
 * PNG and lists the texts a user can see, so the start and the tests can show the screen.
 */
package de.valrenia.stubs.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File

object Screen {
    const val WIDTH = 1080
    const val HEIGHT = 2280

    /** Texts of every shown TextView (buttons, chips and fields included), in layout order. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) {
                val t = v.text?.toString().orEmpty().ifBlank { v.hint?.toString().orEmpty() }
                if (t.isNotBlank()) out += t.trim()
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Lays the window out at phone size, writes NAME.png and NAME.txt into [dir]; returns the texts. */
    fun write(activity: Activity, dir: File, name: String = "screen"): List<String> {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, WIDTH, HEIGHT)
        val bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        dir.mkdirs()
        File(dir, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = texts(root)
        File(dir, "$name.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        return texts
    }
}
