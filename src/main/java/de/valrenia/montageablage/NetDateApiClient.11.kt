package de.valrenia.montageablage

class NetDateApiClient(private val baseUrl: String) {
    data class InventurHolderOption(
        val id: Int,
        val label: String,
        val name: String,
        val kennzeichen: String?,
        val sub: String?,
        val itemCount: Int
    )

    /**
     * items and error have defaults, so a result can be built from success alone.
     */
    data class InventurHoldersResult(
        val success: Boolean,
        val items: List<InventurHolderOption> = emptyList(),
        val error: String? = null
    )

    /**
     * note and vorhanden are var so a line can be edited in place; vorhanden is nullable, giving a
     * third state besides true and false.
     */
    data class InventurLine(
        val id: Int,
        val inventoryNumber: String?,
        val name: String,
        var note: String?,
        var vorhanden: Boolean?,
        val isAccessory: Boolean
    )

    data class InventurListResult(
        val success: Boolean,
        val items: List<InventurSessionSummary> = emptyList(),
        val error: String? = null
    )

    data class InventurSessionDetail(
        val summary: InventurSessionSummary,
        val lines: List<InventurLine>
    )

    /**
     * mimeType defaults to the .xlsx spreadsheet type, even when success is false.
     */
    data class InventurExportResult(
        val success: Boolean,
        val bytes: ByteArray? = null,
        val filename: String? = null,
        val mimeType: String = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        val error: String? = null
    )
}
