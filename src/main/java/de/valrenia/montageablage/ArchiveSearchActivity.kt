/*
 * Lets the user search an archive folder below a stored base folder and open a hit in the folder
 * browser. onCreate connects the button and the keyboard search action to runSearch. runSearch
 * refills the shared hits list in place and notifies the adapter, and the adapter reads that same
 * list. Tapping a row opens FolderBrowseActivity for that hit. A non-blank prefill extra in the
 * starting intent fills the field and runs a search at once.
 */
package de.valrenia.montageablage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

/** Archiv-Suche. */
class ArchiveSearchActivity : AppCompatActivity() {

    private lateinit var edtSearch: EditText
    private lateinit var txtStatus: TextView
    private lateinit var listResults: ListView
    /**
     * Backing list shared by reference with HitAdapter; it is only cleared and refilled, never
     * replaced, so the adapter keeps seeing current data.
     */
    private val hits = mutableListOf<ArchiveHit>()
    private lateinit var adapter: HitAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archive_search)
        UiInsets.apply(this, findViewById(R.id.archiveSearchRoot))

        edtSearch = findViewById(R.id.edtSearch)
        txtStatus = findViewById(R.id.txtSearchStatus)
        listResults = findViewById(R.id.listResults)
        val btnSearch = findViewById<MaterialButton>(R.id.btnSearch)

        adapter = HitAdapter(this, hits)
        listResults.adapter = adapter

        btnSearch.setOnClickListener { runSearch() }
        // Only the keyboard's search key is consumed; returning false for other actions leaves
        // them to default handling.
        edtSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch()
                true
            } else {
                false
            }
        }

        listResults.setOnItemClickListener { _, _, position, _ ->
            val hit = hits.getOrNull(position) ?: return@setOnItemClickListener
            val i = FolderBrowseActivity.intent(
                this,
                hit.folderUri,
                hit.addressLabel,
                hit.pathLabel,
            )
            startActivity(i)
        }

        // A missing or blank prefill does nothing; otherwise the field is filled and the search
        // runs as if the button were tapped.
        intent.getStringExtra(EXTRA_PREFILL)?.takeIf { it.isNotBlank() }?.let { q ->
            edtSearch.setText(q)
            runSearch()
        }
    }

    private fun runSearch() {
        val base = FolderPrefs.getBaseUri(this)
        // Without a stored base folder no search runs, and the previous hits stay listed.
        if (base == null) {
            txtStatus.setText(R.string.err_no_base)
            return
        }
        val query = edtSearch.text?.toString().orEmpty()
        // The trimmed length is checked, so " a " counts as 1 character and is rejected; the
        // untrimmed query is what gets passed on.
        if (query.trim().length < 2) {
            txtStatus.setText(R.string.search_too_short)
            hits.clear()
            adapter.notifyDataSetChanged()
            return
        }
        // searchArchive is called synchronously in this same method, so the status set here is
        // overwritten below before runSearch returns.
        txtStatus.setText(R.string.search_running)
        val archiveFolder = FolderPrefs.getArchiveFolderName(this)
        val results = ArchiveSearch.searchArchive(this, base, archiveFolder, query)
        // Clearing and refilling keeps the list instance that the adapter holds.
        hits.clear()
        hits.addAll(results)
        adapter.notifyDataSetChanged()
        // Three cases: 0 hits, exactly 1 hit plus a toast asking for a tap, or the count formatted
        // into search_count, e.g. 5.
        when {
            results.isEmpty() -> txtStatus.text = getString(R.string.search_none)
            results.size == 1 -> {
                txtStatus.text = getString(R.string.search_one)
                Toast.makeText(this, R.string.search_one_tap, Toast.LENGTH_SHORT).show()
            }
            else -> txtStatus.text = getString(R.string.search_count, results.size)
        }
    }

    /**
     * Row id is simply the position; rows show the address, path and leaf labels of each hit.
     */
    private class HitAdapter(
        private val ctx: Context,
        private val data: List<ArchiveHit>,
    ) : BaseAdapter() {
        override fun getCount() = data.size
        override fun getItem(position: Int) = data[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused; inflating with attachToRoot false lets the ListView attach
            // the row itself.
            val v = convertView ?: LayoutInflater.from(ctx)
                .inflate(R.layout.item_archive_hit, parent, false)
            val h = data[position]
            v.findViewById<TextView>(R.id.txtHitAddress).text = h.addressLabel
            v.findViewById<TextView>(R.id.txtHitMeta).text = h.pathLabel
            v.findViewById<TextView>(R.id.txtHitLeaf).text = h.leafName
            return v
        }
    }

    companion object {
        const val EXTRA_PREFILL = "prefill"

        /**
         * A blank prefill is left out of the intent, which matches the check in onCreate.
         */
        fun intent(ctx: Context, prefill: String? = null): Intent =
            Intent(ctx, ArchiveSearchActivity::class.java).apply {
                if (!prefill.isNullOrBlank()) putExtra(EXTRA_PREFILL, prefill)
            }
    }
}
