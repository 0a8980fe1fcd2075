package de.valrenia.montageablage

// Nested data holders for inventory options, categories, lookups, movements and inventory
// session details.
class NetDateApiClient {

    data class InventoryMovement(
        val id: Int,
        val action: String,
        val fromLabel: String,
        val toLabel: String,
        val note: String?,
        val createdByName: String?,
        val createdAt: String?
    )

    /**
     * Only success is required, so a failure needs just success and error; movements then defaults
     * to an empty list rather than null.
     */
    data class InventoryMovementsResult(
        val success: Boolean,
        val movements: List<InventoryMovement> = emptyList(),
        val equipment: ApiEquipment? = null,
        val error: String? = null
    )

    /**
     * sortOrder falls back to 0 when not given.
     */
    data class InventoryCategory(
        val id: Int,
        val name: String,
        val sortOrder: Int = 0
    )

    data class InventoryCategoriesResult(
        val success: Boolean,
        val items: List<InventoryCategory> = emptyList(),
        val error: String? = null
    )

    /**
     * found and needsCreate are independent flags, both false unless set explicitly.
     */
    data class InventoryLookupResult(
        val success: Boolean,
        val found: Boolean = false,
        val needsCreate: Boolean = false,
        val inventoryNumber: String = "",
        val equipment: ApiEquipment? = null,
        val error: String? = null
    )

    data class InvEmployeeOption(
        val id: Int,
        val name: String,
        val shortCode: String? = null
    )

    data class InvVehicleOption(
        val id: Int,
        val name: String
    )

    data class InventurDetailResult(
        val success: Boolean,
        val session: InventurSessionDetail? = null,
        val error: String? = null
    )
}
