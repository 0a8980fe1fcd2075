package de.valrenia.montageablage

import org.json.JSONObject

/**
 * Nested data holders for inventory sessions, equipment and vehicle lookups, and vehicle events.
 */
class NetDateApiClient {

    /**
     * Counts are stored as given; nothing here ties lineCount to the other counts.
     */
    data class InventurSessionSummary(
        val id: Int,
        val holderType: String,
        val holderId: Int,
        val holderLabel: String,
        val inventurDate: String,
        val status: String,
        val lineCount: Int,
        val checkedCount: Int,
        val openCount: Int,
        val missingCount: Int,
        val note: String? = null
    )

    /**
     * Only success is required, so a failure can carry just error or notFound with items left
     * empty.
     */
    data class MyEquipmentResult(
        val success: Boolean,
        val items: List<ApiEquipment> = emptyList(),
        val employeeName: String? = null,
        val error: String? = null,
        val notFound: Boolean = false,
        val raw: JSONObject? = null
    )

    /**
     * Vehicle and trailer are separately nullable; a successful result may hold either, both or
     * neither.
     */
    data class MyVehicleResult(
        val success: Boolean,
        val vehicle: ApiVehicle? = null,
        val trailer: ApiVehicle? = null,
        val employeeName: String? = null,
        val reminderCount: Int = 0,
        val error: String? = null,
        val notFound: Boolean = false,
        val raw: JSONObject? = null
    )

    data class VehicleEventItem(
        val id: Int,
        val eventType: String,
        val typeLabel: String,
        val eventDate: String,
        val odometerKm: Int?,
        val location: String?,
        val title: String?,
        val notes: String?,
        val createdByName: String?,
        val createdAt: String
    )

}
