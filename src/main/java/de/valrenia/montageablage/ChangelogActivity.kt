/*
 * Lists the app's release notes. For each entry from AppChangelog, a release view is inflated
 * showing a formatted version and date line and the highlights as bullet lines, and is added in
 * the given order.
 */
package de.valrenia.montageablage

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class ChangelogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_changelog)
        UiInsets.apply(this, findViewById(R.id.changelogRoot), null)

        findViewById<MaterialButton>(R.id.btnChangelogBack).setOnClickListener { finish() }

        val container = findViewById<LinearLayout>(R.id.changelogContainer)
        val inflater = LayoutInflater.from(this)
        for (entry in AppChangelog.releases(this)) {
            // Inflating with the container but without attaching gives the item the container's
            // layout params, and addView then attaches it.
            val item = inflater.inflate(R.layout.item_changelog_release, container, false)
            item.findViewById<TextView>(R.id.txtChangelogVersion).text =
                getString(R.string.changelog_version_line, entry.version, entry.date)
            // Each highlight goes on its own line prefixed with "•", and an empty list leaves the
            // text empty.
            item.findViewById<TextView>(R.id.txtChangelogBullets).text =
                entry.highlights.joinToString("\n") { "• $it" }
            container.addView(item)
        }
    }
}
