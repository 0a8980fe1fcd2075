/*
 * Connects three list screens (vehicles, equipment and inventory) to adapters that read directly
 * from item lists held in the activity, so each list's contents decide what its ListView draws.
 * Each setup method returns at once if its ListView was never assigned. Otherwise it builds the
 * adapter and routes taps, swipe-to-refresh and filter chips into other methods of the activity.
 * The inventory setup also wires a search field that filters the already loaded items on every
 * change and then schedules a delayed live search on the main looper. A later keystroke or the
 * keyboard's search key cancels that pending search. The lateinit views, chips and buttons must be
 * assigned before the setup methods run.
 */
package de.valrenia.montageablage

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip

class MainActivity : AppCompatActivity() {
    /**
     * The filter codes are passed to setKfzFilter and setTechnikFilter. Each group starts at 0, so
     * a code only has meaning within its own group.
     */
    private companion object {

        const val KFZ_FILTER_ALL = 0

        const val KFZ_FILTER_VEHICLES = 1

        const val KFZ_FILTER_TRAILERS = 2

        const val KFZ_FILTER_WARNINGS = 3

        const val TECHNIK_FILTER_ALL = 0

        const val TECHNIK_FILTER_SPLICE = 1

        const val TECHNIK_FILTER_MEASURE = 2

        const val TECHNIK_FILTER_BLOW = 3

        const val TECHNIK_FILTER_OTHER = 4

        /**
         * This value is passed to showMainSection when the Meine Technik button is pressed.
         */
        const val SEGMENT_MYTECHNIK = 8
    }
    private lateinit var swipeKfz: SwipeRefreshLayout
    private lateinit var swipeTechnik: SwipeRefreshLayout
    private lateinit var swipeInventar: SwipeRefreshLayout
    private lateinit var listInventar: ListView
    private lateinit var inventarAdapter: BaseAdapter
    /**
     * The inventory adapter reads only inventarItems. Live search results are kept in
     * inventarSearchItems, and inventarAllItems is the loaded set that the instant filter runs
     * over.
     */
    private var inventarItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    private var inventarSearchItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    /**
     * This holds the search field's trimmed text. Whether it is blank decides what a
     * swipe-to-refresh does on the inventory list.
     */
    private var inventarSearchQuery: String = ""
    /**
     * The handler is bound to the main looper, so the delayed search runs on the UI thread.
     * Because the runnable is one fixed instance, removeCallbacks can cancel a search that is
     * already pending.
     */
    private val inventarSearchHandler = Handler(Looper.getMainLooper())
    private val inventarSearchRunnable = Runnable { onInventarSearchDelayed() }
    private lateinit var edtInventarSearch: EditText
    private lateinit var chipTechnikAll: Chip
    private lateinit var chipKfzAll: Chip
    private lateinit var chipKfzVehicles: Chip
    private lateinit var chipKfzTrailers: Chip
    private lateinit var chipKfzWarnings: Chip
    private lateinit var chipTechnikSplice: Chip
    private lateinit var chipTechnikMeasure: Chip
    private lateinit var chipTechnikBlow: Chip
    private lateinit var chipTechnikOther: Chip
    private lateinit var btnInventarMeineTechnik: MaterialButton
    private lateinit var btnInventarScan: MaterialButton
	private lateinit var btnInventarBand: MaterialButton
    /**
     * The launcher is registered as a field initializer because registerForActivityResult must be
     * called before the activity starts. Moving it into a click handler would fail at runtime.
     */
    private val inventoryScanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onInventoryScanResult(result) }
    private lateinit var listTechnik: ListView
    private lateinit var listKfz: ListView
    private lateinit var kfzAdapter: BaseAdapter
    private lateinit var technikAdapter: BaseAdapter
    private var kfzItems: MutableList<NetDateApiClient.ApiVehicle> = mutableListOf()
    private var technikItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()
    private var inventarAllItems: MutableList<NetDateApiClient.ApiEquipment> = mutableListOf()

    private fun setupKfz() {
        // If listKfz was never assigned, none of the wiring below happens.
        if (!::listKfz.isInitialized) return
        kfzAdapter = object : BaseAdapter() {
            override fun getCount(): Int = kfzItems.size
            override fun getItem(position: Int): NetDateApiClient.ApiVehicle = kfzItems[position]
            override fun getItemId(position: Int): Long = kfzItems[position].id
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // ListView hands back recycled rows as convertView. bindKfzCard therefore has to
                // set every visible field, or a reused row keeps content from the item it showed
                // before.
                val view = convertView ?: LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_kfz_vehicle, parent, false)
                bindKfzCard(view, kfzItems[position])
                return view
            }
        }
        listKfz.adapter = kfzAdapter
        // The position is checked against kfzItems.indices, so a click that arrives after the list
        // has shrunk does nothing instead of throwing.
        listKfz.setOnItemClickListener { _, _, position, _ ->
            if (position in kfzItems.indices) showKfzDetail(kfzItems[position])
        }
        swipeKfz.setOnRefreshListener { refreshKfz(true) }
        chipKfzAll.setOnClickListener { setKfzFilter(KFZ_FILTER_ALL) }
        chipKfzVehicles.setOnClickListener { setKfzFilter(KFZ_FILTER_VEHICLES) }
        chipKfzTrailers.setOnClickListener { setKfzFilter(KFZ_FILTER_TRAILERS) }
        chipKfzWarnings.setOnClickListener { setKfzFilter(KFZ_FILTER_WARNINGS) }
    }

    private fun setupTechnik() {
        // The same guard as for the vehicle list, this time on listTechnik.
        if (!::listTechnik.isInitialized) return
        technikAdapter = object : BaseAdapter() {
            override fun getCount(): Int = technikItems.size
            override fun getItem(position: Int): NetDateApiClient.ApiEquipment = technikItems[position]
            override fun getItemId(position: Int): Long = technikItems[position].id
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = convertView ?: LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_technik, parent, false)
                bindTechnikCard(view, technikItems[position])
                return view
            }
        }
        listTechnik.adapter = technikAdapter
        listTechnik.setOnItemClickListener { _, _, position, _ ->
            if (position in technikItems.indices) showTechnikDetail(technikItems[position])
        }
        swipeTechnik.setOnRefreshListener { refreshTechnik(true) }
        chipTechnikAll.setOnClickListener { setTechnikFilter(TECHNIK_FILTER_ALL) }
        chipTechnikSplice.setOnClickListener { setTechnikFilter(TECHNIK_FILTER_SPLICE) }
        chipTechnikMeasure.setOnClickListener { setTechnikFilter(TECHNIK_FILTER_MEASURE) }
        chipTechnikBlow.setOnClickListener { setTechnikFilter(TECHNIK_FILTER_BLOW) }
        chipTechnikOther.setOnClickListener { setTechnikFilter(TECHNIK_FILTER_OTHER) }
    }

    private fun setupInventar() {
        if (!::listInventar.isInitialized) return
        inventarAdapter = object : BaseAdapter() {
            override fun getCount(): Int = inventarItems.size
            override fun getItem(position: Int): NetDateApiClient.ApiEquipment = inventarItems[position]
            override fun getItemId(position: Int): Long = inventarItems[position].id
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = convertView ?: LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.item_technik, parent, false)
                // Inventory rows reuse the equipment row layout and binder, with showCustody set
                // to true.
                bindTechnikCard(view, inventarItems[position], showCustody = true)
                return view
            }
        }
        listInventar.adapter = inventarAdapter
        listInventar.setOnItemClickListener { _, _, position, _ ->
            if (position in inventarItems.indices) showTechnikDetail(inventarItems[position])
        }
        swipeInventar.setOnRefreshListener {
            // When a query is entered, a pull-to-refresh reruns the live search with force instead
            // of reloading the whole panel.
            if (inventarSearchQuery.isNotBlank()) {
                runInventarLiveSearch(force = true)
            } else {
                refreshInventarPanel(true)
            }
        }
        btnInventarScan.setOnClickListener {
            inventoryScanLauncher.launch(InventoryBarcodeScanActivity.intent(this))
        }
        btnInventarMeineTechnik.setOnClickListener { showMainSection(SEGMENT_MYTECHNIK) }
        btnInventarBand.setOnClickListener { openBrotherBandWidthDialog() }
        edtInventarSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty string, so the query is never null.
                inventarSearchQuery = s?.toString()?.trim().orEmpty()
                // Any pending search is cancelled, so only the last keystroke in a burst triggers
                // one. For example, typing "abc" quickly posts the runnable three times, but only
                // the one posted after "c" runs, 280 ms after that key.
                inventarSearchHandler.removeCallbacks(inventarSearchRunnable)
                // An empty query clears the search results and schedules no live search.
                if (inventarSearchQuery.isEmpty()) {
                    inventarSearchItems.clear()
                    applyInventarFilter()
                } else {
                    // Filter the loaded items right away, then run the live search after a short pause
                    inventarSearchItems.clear()
                    inventarSearchItems.addAll(
                        filterInventarByQuery(inventarAllItems, inventarSearchQuery)
                    )
                    applyInventarFilter()
                    // The 280 ms delay lets typing settle before the live search fires.
                    inventarSearchHandler.postDelayed(inventarSearchRunnable, 280)
                }
            }
        })
        edtInventarSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search key skips the delay. Returning true consumes the action, while false
                // leaves other editor actions to default handling.
                inventarSearchHandler.removeCallbacks(inventarSearchRunnable)
                runInventarLiveSearch(force = true)
                true
            } else {
                false
            }
        }
        // These two calls run once, at the end of setup, after all listeners are attached.
        updateInventarBandButton()
        rebuildInventarFilterChips()
    }
    /**
     * Items are matched case-insensitively by substring against the name, inventory number or
     * serial number. A null number never matches. For example, the query " AB " becomes "ab" and
     * matches a name of "Kabel". A blank query returns an empty list rather than the source, so it
     * yields no hits.
     */
    private fun filterInventarByQuery(
        source: List<NetDateApiClient.ApiEquipment>,
        query: String,
    ): List<NetDateApiClient.ApiEquipment> {
        // The query is trimmed and lowercased again here, so callers may pass raw text.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        return source.filter { item ->
            item.name.lowercase().contains(q) ||
                item.inventoryNumber?.lowercase()?.contains(q) == true ||
                item.serialNumber?.lowercase()?.contains(q) == true
        }
    }

}
