package de.valrenia.montageablage

class NetDateApiClient {
data class ApiEquipmentAccessory(
    val name: String,
    val serial: String?,
    val inventoryNumber: String?
)

/**
 * The last three fields have defaults, so callers may omit them.
 */
data class ApiVehicle(
    val id: Int,
    val name: String,
    val vehicleType: String,
    val kennzeichen: String?,
    val nextTuvDate: String?,
    val tireSet: String?,
    val tireTreadMm: Double?,
    val lastServiceDate: String?,
    val lastServiceKm: Int?,
    val nextServiceDate: String?,
    val nextServiceKm: Int?,
    val odometerKm: Int?,
    val odometerReadAt: String?,
    val fleetStatus: String,
    val hasTrailerHitch: Boolean,
    val transmission: String?,
    val notes: String?,
    val isActive: Boolean,
    val stationedProjectId: Int? = null,
    val stationedProjectName: String? = null,
    val assignedEmployees: List<String> = emptyList()
) {
    /**
     * Exact, case-sensitive match, so "Trailer" or " trailer" counts as not a trailer.
     */
    val isTrailer: Boolean get() = vehicleType == "trailer"
}

/**
 * Defaults let a failure be built from success and error alone, with both lists empty.
 */
data class InvAssigneesResult(
    val success: Boolean,
    val employees: List<InvEmployeeOption> = emptyList(),
    val vehicles: List<InvVehicleOption> = emptyList(),
    val error: String? = null
)
}
