package de.valrenia.montageablage

import org.json.JSONArray
import org.json.JSONObject

object NetDateApiClient {

    // ── Inventar (Assignees) ───────────────────────────

    fun fetchInventoryAssignees(
        base: String, token: String, userAgent: String? = null,
    ): InvAssigneesResult {
        return try {
            val (status, body) = request(
                base, "/inventory/assignees",
                "GET", token, userAgent = userAgent,
            )
            if (status == 200) {
                val empArr = body.optJSONArray("employees") ?: JSONArray()
                val employees = (0 until empArr.length()).mapNotNull { i ->
                    val o = empArr.optJSONObject(i) ?: return@mapNotNull null
                    val id = o.optInt("", 0)
                    if (id < 1) return@mapNotNull null
                    InvEmployeeOption(
                        id   = id,
                        name = o.optString("name", "#$id").trim().ifBlank { "#$id" },
                        shortCode = optNullableString(o, "short_code"),
                    )
                }
                val vehArr = body.optJSONArray("vehicles") ?: JSONArray()
                val vehicles = (0 until vehArr.length()).mapNotNull { i ->
                    val o = vehArr.optJSONObject(i) ?: return@mapNotNull null
                    val id = o.optInt("", 0)
                    if (id < 1) return@mapNotNull null
                    InvVehicleOption(id = id, label = o.optString("label", "").trim()
                        .ifBlank { o.optString("name", "#$id").trim().ifBlank { "#$id" } })
                }
                return InvAssigneesResult(true, employees, vehicles)
            }
            // Endpoint liefert keinen Erfolg → aktive Mitarbeiter aus
            // GET /wochenplanung/employees ziehen, damit wenigstens MA-Tabs erscheinen.
            val wp = fetchWpEmployeesActive(base, token, userAgent)
            if (wp.isNotEmpty()) {
                return InvAssigneesResult(true, employees = wp, vehicles = emptyList())
            }
            val msg = body.optString("detail").ifBlank { "Fehler ($status)" }
            InvAssigneesResult(false, error = msg)
        } catch (e: Exception) {
            InvAssigneesResult(false, error = e.message)
        }
    }

    /** Fallback für Inventar „Mitarbeiter"-Tabs: nur aktive MA aus GET /wochenplanung/employees. */
    fun fetchWpEmployeesActive(
        base: String, token: String, userAgent: String? = null,
    ): List<InvEmployeeOption> {
        return try {
            val (status, body) = request(
                base, "/wochenplanung/employees?active=1",
                "GET", token, userAgent = userAgent,
            )
            if (status != 200) return emptyList()
            val arr = body.optJSONArray("items") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optInt("", 0)
                if (id < 1) return@mapNotNull null
                InvEmployeeOption(
                    id   = id,
                    name = o.optString("name", "#$id").trim().ifBlank { "#$id" },
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    /** Relative oder absolute URL → absolute URL. */
    fun absoluteMediaUrl(apiBase: String, relativeOrAbsolute: String?): String? {
        val r = relativeOrAbsolute?.trim().orEmpty()
        if (r.isEmpty()) return null
        if (r.startsWith("http://", true) || r.startsWith("https://", true)) return r
        val root =
            normalizeBaseUrl(apiBase).trimEnd('/').removeSuffix("/api") // Host ohne /api
        return "$root/${r.trimStart('/')}"
    }

    fun myEquipmentFromJson(json: JSONObject): MyEquipmentResult {
        val emp    = json.optJSONObject("employee")
        val items  = json.optJSONArray("items") ?: JSONArray()
        val result = ArrayList<ApiEquipment>()
        for (i in 0 until items.length()) {
            parseEquipment(items.optJSONObject(i))?.let { result.add(it) }
        }
        return MyEquipmentResult(
            ok              = true,
            items           = result,
            carrierName     = emp?.optString("name", "")?.trim()?.ifEmpty { null },
            body            = json,
        )
    }

    fun fetchMyEquipment(
        base: String, token: String, userAgent: String? = null,
    ): MyEquipmentResult {
        try {
            val (status, body) = request(
                base, "/wochenplanung/my-equipment", "GET", token, userAgent = userAgent,
            )
            if (status == 404) {
                val detail = body.optString("detail").ifBlank { "Keine Technik zugewiesen" }
                return MyEquipmentResult(
                    ok = false,
                    error = detail,
                    noEquipmentLinked = true,
                )
            }
            if (status != 200) {
                val detail = body.optString("detail").ifBlank { "Fehler ($status)" }
                return MyEquipmentResult(ok = false, error = detail)
            }
            return myEquipmentFromJson(body)
        } catch (e: Exception) {
            return MyEquipmentResult(ok = false, error = e.message)
        }
    }

    /**
     * GET /wochenplanung/vehicle-reminders.
     * @return Pair(items, error) – error != null bei Fehler
     */
    fun fetchVehicleReminders(
        base: String, token: String, userAgent: String? = null,
    ): Pair<List<VehicleReminderItem>, String?> {
        return try {
            val (status, body) = request(base,
                "/wochenplanung/vehicle-reminders", "GET", token, userAgent = userAgent)
            if (status != 200) return emptyList<VehicleReminderItem>() to
                (body.optString("detail").ifBlank { "Fehler ($status)" })
            val arr = body.optJSONArray("items") ?: JSONArray()
            val items = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val reasons = mutableListOf<String>()
                val ra = o.optJSONArray("reasons")
                if (ra != null) for (r in 0 until ra.length()) {
                    val ro = ra.optJSONObject(r)
                    val lbl = ro?.optString("label", "")?.trim() ?: ""
                    if (lbl.isNotEmpty()) reasons.add(lbl)
                }
                VehicleReminderItem(
                    id      = o.optInt(""),
                    label   = o.optString("name", ""),
                    plate   = o.optString("kennzeichen", "").trim().ifEmpty { null },
                    severity = o.optString("severity", "soon"),
                    reasons  = reasons,
                )
            }
            items to null
        } catch (e: Exception) { emptyList<VehicleReminderItem>() to e.message }
    }

    fun vehiclesFromJson(json: JSONObject): VehiclesListResult {
        val arr = json.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).mapNotNull { parseVehicle(arr.optJSONObject(it)) }
        return VehiclesListResult(items, body = json)
    }

    fun fetchVehicles(
        base: String, token: String,
        activeOnly: Boolean = true,
        type: String? = null,
        userAgent: String? = null,
    ): Pair<List<ApiVehicle>, String?> {
        val res = fetchVehiclesResult(base, token, activeOnly, type, userAgent)
        return res.items to res.error
    }

    /** Wie [fetchVehicles], liefert zusätzlich den Roh-Body. */
    fun fetchVehiclesResult(
        base: String, token: String,
        activeOnly: Boolean = true,
        type: String? = null,
        userAgent: String? = null,
    ): VehiclesListResult {
        return try {
            val qs = buildString {
                if (activeOnly) append("active=1")
                if (type != null && type.isNotBlank()) {
                    if (isNotEmpty()) append('&')
                    append("type=").append(type)
                }
            }
            val path = if (qs.isEmpty()) "/wochenplanung/vehicles" else "/wochenplanung/vehicles?$qs"
            val (status, body) = request(base, path, "GET", token, userAgent = userAgent)
            if (status != 200) return VehiclesListResult(
                error = body.optString("detail").ifBlank { "Fehler ($status)" })
            vehiclesFromJson(body)
        } catch (e: Exception) { VehiclesListResult(error = e.message) }
    }

    /** Fahrzeug anlegen (POST, ohne id) oder bearbeiten (PUT). */
    fun saveVehicle(
        base: String, token: String,
        vehicleId: Int?, body: JSONObject,
        userAgent: String? = null,
    ): Pair<ApiVehicle?, String?> {
        return try {
            val isNew = vehicleId == null || vehicleId <= 0
            val path = if (isNew) "/wochenplanung/vehicles" else "/wochenplanung/vehicles/$vehicleId"
            val method = if (isNew) "POST" else "PUT"
            val (status, resp) = request(base, path, method, token, body, userAgent = userAgent)
            if (status !in 200..299) {
                val msg = resp.optString("detail").ifBlank { "Fehler ($status)" }
                return null to msg
            }
            parseVehicle(resp) to null
        } catch (e: Exception) {
            null to e.message
        }
    }

    /** Kilometerstand melden. */
    fun reportVehicleOdometer(
        base: String, token: String,
        vehicleId: Int,
        km: Int,
        readAt: String? = null,
        userAgent: String? = null,
    ): Pair<ApiVehicle?, String?> {
        return try {
            val payload = JSONObject().put("", km)
            if (!readAt.isNullOrBlank()) payload.put("odometer_read_at", readAt)
            val (status, resp) = request(
                base, "/wochenplanung/vehicles/$vehicleId/odometer", "POST", token,
                payload, userAgent = userAgent,
            )
            if (status !in 200..299) {
                val msg = resp.optString("detail").ifBlank { "Fehler ($status)" }
                return null to msg
            }
            parseVehicle(resp.optJSONObject("vehicle")) to null
        } catch (e: Exception) {
            null to e.message
        }
    }

    /** Kilometerstand-Meldung für ein Fahrzeug anfordern. */
    fun requestVehicleOdometer(
        base: String, token: String,
        vehicleId: Int,
        userAgent: String? = null,
    ): ApiInboxActionResult {
        return try {
            val (status, resp) = request(
                base, "/wochenplanung/vehicles/$vehicleId/request-odometer", "POST", token,
                JSONObject(), userAgent = userAgent,
            )
            if (status !in 200..299) {
                val msg = resp.optString("detail").ifBlank { "Fehler ($status)" }
                return ApiInboxActionResult(false, error = msg)
            }
            ApiInboxActionResult(true)
        } catch (e: Exception) {
            ApiInboxActionResult(false, error = e.message)
        }
    }

    fun fetchVehicleHistory(
        base: String, token: String,
        vehicleId: Int,
        userAgent: String? = null,
    ): Pair<List<VehicleHistoryItem>, String?> {
        return try {
            val (status, body) = request(base,
                "/wochenplanung/vehicles/$vehicleId/history", "GET", token, userAgent = userAgent)
            if (status != 200) {
                return emptyList<VehicleHistoryItem>() to
                    body.optString("detail").ifBlank { "Fehler ($status)" }
            }
            val arr = body.optJSONArray("items") ?: JSONArray()
            val items = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                VehicleHistoryItem(
                    id = o.optInt(""),
                    changedAt = o.optString("changed_at", ""),
                    summary = o.optString("summary", ""),
                    changedByName = o.optString("changed_by_name", "").trim()
                        .ifEmpty { null }?.takeIf { it != "null" },
                )
            }
            items to null
        } catch (e: Exception) {
            emptyList<VehicleHistoryItem>() to e.message
        }
    }

}
