package de.valrenia.montageablage

class NetDateApiClient {

    data class ApiEquipment(
        val id: Int, val name: String, val category: String,
        val inventoryCategoryId: Int? = null,
        val inventoryCategoryName: String? = null,
        val serialNumber: String?,
        val inventoryNumber: String?,
        val purchaseDate: String?, val ageYears: Double?,
        val lastServiceDate: String?, val serviceIntervalMonths: Int, val notes: String?,
        val accessories: List<ApiEquipmentAccessory> = emptyList(),
        val isActive: Boolean = true,
        val defaultSlot: String? = null,
        val lastUsageDate: String? = null,
        val lastUsageEmployee: String? = null,
        val iconUrl: String? = null,
        val photoUrl: String? = null,
        val custodyLabel: String? = null,
        val custodyLocation: String? = null,
        val standardLabel: String? = null,
        val assignmentSummary: String? = null,
    )

    /** Sammel-Update — alle Antworten in einem Request. */
    fun updateInventurLines(
        base: String, token: String, sessionId: Int,
        lines: List<InventurLine>, userAgent: String? = null,
    ): InventurDetailResult {
        /**
         * Any exception, including one from request, becomes a failed result instead of
         * propagating. Its message may be null.
         */
        return try {
            // All lines go into a single array, so the server receives every answer in one PUT.
            val payload = org.json.JSONArray()
            for (l in lines) {
                // A null answer is sent as not present and a null note as an empty string, so each
                // line always carries all three fields.
                payload.put(org.json.JSONObject()
                    .put("id", l.id)
                    .put("vorhanden", l.vorhanden == true)
                    .put("note", l.note ?: ""))
            }
            val body = org.json.JSONObject().put("lines", payload)
            val (code, data) = request(
                base,
                "/inventory/inventur/$sessionId/lines",
                "PUT", token, body, userAgent,
            )
            if (code != 200) {
                // A missing or blank "detail" falls back to the status code, e.g. 404 gives
                // "Fehler (404)".
                InventurDetailResult(false, null,
                    data.optString("detail").ifBlank { "Fehler ($code)" })
            } else {
                // A 200 without a parseable "session" object still counts as failure.
                val s = parseInventurDetail(data.optJSONObject("session"))
                if (s == null) InventurDetailResult(false, null, "Ungültige Antwort")
                else InventurDetailResult(true, s)
            }
        } catch (e: Exception) {
            InventurDetailResult(false, null, e.message)
        }
    }

    /** PUT /inventory/inventur/{id} mit Body {"status": status}, ohne Lines. */
    fun updateInventurSessionStatus(
        base: String, token: String, sessionId: Int,
        status: String, userAgent: String? = null,
    ): InventurDetailResult {
        return try {
            val body = org.json.JSONObject().put("status", status)
            val (code, data) = request(
                base, "/inventory/inventur/$sessionId",
                "PUT", token, body, userAgent,
            )
            if (code != 200) {
                InventurDetailResult(false, null,
                    data.optString("detail").ifBlank { "Fehler ($code)" })
            } else {
                val s = parseInventurDetail(data.optJSONObject("session"))
                if (s == null) InventurDetailResult(false, null, "Ungültige Antwort")
                else InventurDetailResult(true, s)
            }
        } catch (e: Exception) {
            InventurDetailResult(false, null, e.message)
        }
    }

    /**
     * Deletes the session and returns success plus an optional error text.
     */
    fun deleteInventurSession(
        base: String, token: String, sessionId: Int, userAgent: String? = null,
    ): Pair<Boolean, String?> {
        return try {
            val (code, data) = request(
                base, "/inventory/inventur/$sessionId",
                "DELETE", token, null, userAgent,
            )
            // Only exactly 200 counts as success. Any other code, including other 2xx codes, is
            // reported as failure.
            if (code == 200) true to null
            else false to data.optString("detail").ifBlank { "Fehler ($code)" }
        } catch (e: Exception) {
            false to e.message
        }
    }
}
