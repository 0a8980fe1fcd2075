package de.valrenia.montageablage

import org.json.JSONObject

// Nested data holders for vehicle history entries, reminders, usage records and the
// vehicles list result.
class NetDateApiClient {

    data class VehicleHistoryItem(
        val id: Int,
        val changedAt: String,
        val summary: String,
        val changedByName: String?
    )

    data class VehicleReminderItem(
        val id: Int,
        val name: String,
        val kennzeichen: String?,
        val severity: String,
        val reasons: List<String>
    )

    data class VehicleUsageItem(
        val employeeName: String,
        val dateFrom: String,
        val dateTo: String,
        val days: Int
    )

    /**
     * Every field has a default, so a result can carry just an error or just items; items is empty
     * and raw null unless set.
     */
    data class VehiclesListResult(
        val items: List<ApiVehicle> = emptyList(),
        val error: String? = null,
        val raw: JSONObject? = null
    )
}
