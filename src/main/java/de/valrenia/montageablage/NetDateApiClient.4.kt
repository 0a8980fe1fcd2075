package de.valrenia.montageablage

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object NetDateApiClient {

    fun markMessageUnread(
        base: String,
        token: String,
        messageId: Int,
        userAgent: String? = null,
    ): ApiInboxActionResult = try {
        val (code, json) = request(
            base, "/messages/$messageId/unread", "POST", token,
            JSONObject(), userAgent,
        )
        if (code == 200) {
            ApiInboxActionResult(ok = true, unreadCount = json.optInt("unread_count"), error = null)
        } else {
            val msg = json.optString("detail").ifBlank { "Fehler ($code)" }
            ApiInboxActionResult(ok = false, unreadCount = null, error = msg)
        }
    } catch (e: Exception) {
        ApiInboxActionResult(ok = false, unreadCount = null, error = e.message)
    }

    fun answerKmRequest(
        base: String,
        token: String,
        messageId: Int,
        km: Int,
        odometerReadAt: String?,
        userAgent: String? = null,
    ): ApiInboxActionResult = try {
        val body = JSONObject().put("km", km)
        if (!odometerReadAt.isNullOrBlank()) {
            body.put("odometer_read_at", odometerReadAt.trim())
        }
        val (code, json) = request(
            base, "/messages/$messageId/answer-km", "POST", token, body, userAgent,
        )
        if (code == 200) {
            ApiInboxActionResult(ok = true, unreadCount = null, error = null)
        } else {
            val msg = json.optString("detail").ifBlank { "Fehler ($code)" }
            ApiInboxActionResult(ok = false, unreadCount = null, error = msg)
        }
    } catch (e: Exception) {
        ApiInboxActionResult(ok = false, unreadCount = null, error = e.message)
    }

    fun changePassword(
        base: String,
        token: String,
        newPassword: String,
        userAgent: String? = null,
        currentPassword: String? = null,
    ): ApiInboxActionResult = try {
        val body = JSONObject().put("new_password", newPassword)
        if (!currentPassword.isNullOrEmpty()) {
            body.put("current_password", currentPassword)
        }
        val (code, json) = request(
            base, "/auth/change-password", "POST", token, body, userAgent,
        )
        if (code == 200) {
            ApiInboxActionResult(ok = true, unreadCount = null, error = null)
        } else {
            val msg = json.optString("detail").ifBlank { "Fehler ($code)" }
            ApiInboxActionResult(ok = false, unreadCount = null, error = msg)
        }
    } catch (e: Exception) {
        ApiInboxActionResult(ok = false, unreadCount = null, error = e.message)
    }

    private fun optNullableString(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        return obj.optString(key, "").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }
    }

    fun parseVehicle(obj: JSONObject?): ApiVehicle? {
        if (obj == null) return null
        val id = obj.optInt("id", 0)
        if (id < 1) return null
        val assigned = mutableListOf<String>()
        obj.optJSONArray("assigned_employees")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val n = o.optString("name", "").trim()
                if (n.isNotEmpty()) assigned.add(n)
            }
        }
        return ApiVehicle(
            id = id,
            name = obj.optString("name", "").trim(),
            vehicleType = obj.optString("vehicle_type", "vehicle"),
            kennzeichen = optNullableString(obj, "kennzeichen"),
            nextTuvDate = optNullableString(obj, "next_tuv_date"),
            tireSet = optNullableString(obj, "tire_set"),
            tireTreadMm = if (obj.has("tire_tread_mm") && !obj.isNull("tire_tread_mm")) {
                obj.optDouble("tire_tread_mm")
            } else null,
            lastServiceDate = optNullableString(obj, "last_service_date"),
            lastServiceKm = if (obj.has("last_service_km") && !obj.isNull("last_service_km")) {
                obj.optInt("last_service_km")
            } else null,
            nextServiceDate = optNullableString(obj, "next_service_date"),
            nextServiceKm = if (obj.has("next_service_km") && !obj.isNull("next_service_km")) {
                obj.optInt("next_service_km")
            } else null,
            odometerKm = if (obj.has("odometer_km") && !obj.isNull("odometer_km")) {
                obj.optInt("odometer_km")
            } else null,
            odometerReadAt = optNullableString(obj, "odometer_read_at"),
            fleetStatus = obj.optString("fleet_status", "available").ifBlank { "available" },
            hasTrailerHitch = obj.optBoolean("has_trailer_hitch", false),
            transmission = optNullableString(obj, "transmission"),
            notes = optNullableString(obj, "notes"),
            isActive = obj.optBoolean("is_active", true),
            stationedProjectId = if (obj.has("stationed_project_id") && !obj.isNull("stationed_project_id")) {
                obj.optInt("stationed_project_id").takeIf { it > 0 }
            } else null,
            stationedProjectName = optNullableString(obj, "stationed_project_name"),
            assignedEmployees = assigned,
        )
    }

    fun myVehicleFromJson(json: JSONObject): MyVehicleResult {
        val emp = json.optJSONObject("employee")
        val vehicle = parseVehicle(json.optJSONObject("vehicle"))
        val trailer = parseVehicle(json.optJSONObject("trailer"))
        val employeeName = emp?.optString("name", "")?.trim()?.takeIf { it.isNotEmpty() }
        val reminders = json.optJSONArray("reminders")
        val reminderCount = json.optInt("reminder_count", reminders?.length() ?: 0)
        return MyVehicleResult(true, vehicle, trailer, employeeName, reminderCount, null, false, json)
    }

    fun fetchMyVehicle(
        base: String,
        token: String,
        userAgent: String? = null,
    ): MyVehicleResult = try {
        val (code, json) = request(base, "/wochenplanung/my-vehicle", "GET", token, userAgent = userAgent)
        when (code) {
            404 -> MyVehicleResult(
                false, null, null, null, 0,
                json.optString("detail").ifBlank { "Kein Fahrzeug zugewiesen" },
                true, null,
            )
            200 -> myVehicleFromJson(json)
            else -> MyVehicleResult(
                false, null, null, null, 0,
                json.optString("detail").ifBlank { "Fehler ($code)" },
                false, null,
            )
        }
    } catch (e: Exception) {
        MyVehicleResult(false, null, null, null, 0, e.message, false, null)
    }

    fun parseEquipment(obj: JSONObject?): ApiEquipment? {
        if (obj == null) return null
        val id = obj.optInt("id", 0)
        if (id < 1) return null
        val accessories = mutableListOf<ApiEquipmentAccessory>()
        obj.optJSONArray("accessories")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("name", "").trim()
                if (name.isEmpty()) continue
                accessories.add(
                    ApiEquipmentAccessory(
                        name = name,
                        serial = optNullableString(o, "serial"),
                        inventoryNumber = optNullableString(o, "inventory_number"),
                    ),
                )
            }
        }
        val lastUsage = obj.optJSONObject("last_usage")
        return ApiEquipment(
            id = id,
            name = obj.optString("name", "").trim(),
            category = obj.optString("category", "technik").ifBlank { "technik" },
            inventoryCategoryId = if (obj.has("inventory_category_id") && !obj.isNull("inventory_category_id")) {
                obj.optInt("inventory_category_id").takeIf { it > 0 }
            } else null,
            inventoryCategoryName = optNullableString(obj, "inventory_category_name"),
            serialNumber = optNullableString(obj, "serial_number"),
            inventoryNumber = optNullableString(obj, "inventory_number"),
            purchaseDate = optNullableString(obj, "purchase_date"),
            ageYears = if (obj.has("age_years") && !obj.isNull("age_years")) {
                obj.optDouble("age_years")
            } else null,
            lastServiceDate = optNullableString(obj, "last_service_date"),
            serviceIntervalMonths = obj.optInt("service_interval_months", 12).coerceIn(1, 120),
            notes = optNullableString(obj, "notes"),
            accessories = accessories,
            isActive = obj.optBoolean("is_active", true),
            defaultSlot = optNullableString(obj, "default_slot"),
            lastUsageDate = lastUsage?.let { optNullableString(it, "date") },
            lastUsageEmployee = lastUsage?.optString("employee_name", "")?.trim()?.takeIf { it.isNotEmpty() },
            iconUrl = optNullableString(obj, "icon_url"),
            photoUrl = optNullableString(obj, "photo_url") ?: optNullableString(obj, "photo_path"),
            custodyLabel = optNullableString(obj, "custody_label"),
            custodyLocation = obj.optJSONObject("custody")?.let { optNullableString(it, "location") }
                ?: optNullableString(obj, "custody_location"),
            standardLabel = optNullableString(obj, "standard_label"),
            assignmentSummary = optNullableString(obj, "assignment_summary"),
        )
    }

    /** Inventarisierungs-Suche: vorhandene Nummer oder neue Eingabe. */
    fun inventoryLookup(
        base: String,
        token: String,
        number: String,
        userAgent: String? = null,
    ): InventoryLookupResult = try {
        val path = "/inventory/lookup?number=" + URLEncoder.encode(number.trim(), "UTF-8")
        val (code, json) = request(base, path, "GET", token, userAgent = userAgent)
        if (code != 200) {
            InventoryLookupResult(
                false, false, false, null, null,
                json.optString("detail").ifBlank { "Fehler ($code)" },
            )
        } else {
            InventoryLookupResult(
                ok = true,
                found = json.optBoolean("found", false),
                needsCreate = json.optBoolean("needs_create", false),
                inventoryNumber = json.optString("inventory_number", number.trim()),
                equipment = parseEquipment(json.optJSONObject("equipment")),
                error = null,
            )
        }
    } catch (e: Exception) {
        InventoryLookupResult(false, false, false, null, null, e.message)
    }

    fun inventorySearch(
        base: String,
        token: String,
        query: String,
        userAgent: String? = null,
        limit: Int = 25,
    ): MyEquipmentResult = try {
        val q = query.trim()
        if (q.isEmpty()) {
            MyEquipmentResult(true, emptyList(), null, null, false, null)
        } else {
            val path = "/inventory/search?q=" + URLEncoder.encode(q, "UTF-8") +
                "&limit=" + limit.coerceIn(1, 50)
            val (code, json) = request(base, path, "GET", token, userAgent = userAgent)
            if (code != 200) {
                MyEquipmentResult(
                    false, null, null,
                    json.optString("detail").ifBlank { "Fehler ($code)" },
                    false, null,
                )
            } else {
                val arr = json.optJSONArray("items") ?: JSONArray()
                val list = mutableListOf<ApiEquipment>()
                for (i in 0 until arr.length()) {
                    parseEquipment(arr.optJSONObject(i))?.let { list.add(it) }
                }
                MyEquipmentResult(true, list, null, null, false, null)
            }
        }
    } catch (e: Exception) {
        MyEquipmentResult(false, null, null, e.message, false, null)
    }

    fun fetchInventoryMovements(
        base: String,
        token: String,
        equipmentId: Int,
        userAgent: String? = null,
    ): InventoryMovementsResult = try {
        val (code, json) = request(
            base, "/inventory/equipment/$equipmentId/movements", "GET", token, userAgent = userAgent,
        )
        if (code != 200) {
            InventoryMovementsResult(false, null, null, json.optString("detail").ifBlank { "Fehler ($code)" })
        } else {
            val arr = json.optJSONArray("movements") ?: JSONArray()
            val list = mutableListOf<InventoryMovement>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val fromLabel = o.optString("from_employee_name", "").trim().ifBlank {
                    o.optString("from_vehicle_name", "").trim().ifBlank {
                        if (o.optString("from_location", "") == "storage") "Lager"
                        else o.optString("from_location", "—").ifBlank { "—" }
                    }
                }
                val toLabel = o.optString("to_employee_name", "").trim().ifBlank {
                    o.optString("to_vehicle_name", "").trim().ifBlank {
                        if (o.optString("to_location", "") == "storage") "Lager"
                        else o.optString("to_location", "—").ifBlank { "—" }
                    }
                }
                list.add(
                    InventoryMovement(
                        id = o.optInt("id", 0),
                        action = o.optString("action", ""),
                        fromLabel = fromLabel,
                        toLabel = toLabel,
                        note = optNullableString(o, "note"),
                        createdBy = optNullableString(o, "created_by_name"),
                        createdAt = optNullableString(o, "created_at"),
                    ),
                )
            }
            InventoryMovementsResult(true, list, parseEquipment(json.optJSONObject("equipment")), null)
        }
    } catch (e: Exception) {
        InventoryMovementsResult(false, null, null, e.message)
    }

}
