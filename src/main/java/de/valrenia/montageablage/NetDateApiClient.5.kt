package de.valrenia.montageablage

import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every call catches Exception and reports failure in its result instead of throwing. In a Pair,
 * the second value is the error text and is null on success. The first value can still be null on
 * success when the response carries no parseable "equipment".
 */
object NetDateApiClient {

    /** Geräte-Stammdaten (ohne Lager-/Ausgabelogik). */
    fun updateInventoryEquipment(
        base: String,
        token: String,
        equipmentId: Int,
        name: String,
        serialNumber: String?,
        notes: String?,
        inventoryCategoryId: Int?,
        userAgent: String? = null,
    ): Pair<ApiEquipment?, String?> {
        return try {
            // The PUT always sends every field. Both a null and a blank value are sent as JSON
            // null, so the server clears that field.
            val body = JSONObject().put("name", name.trim())
            if (serialNumber != null) {
                val s = serialNumber.trim()
                body.put("serial_number", if (s.isBlank()) JSONObject.NULL else s)
            } else {
                body.put("serial_number", JSONObject.NULL)
            }
            if (notes != null) {
                val s = notes.trim()
                body.put("notes", if (s.isBlank()) JSONObject.NULL else s)
            } else {
                body.put("notes", JSONObject.NULL)
            }
            // A category id of zero or below counts as no category and is sent as null.
            if (inventoryCategoryId != null && inventoryCategoryId > 0) {
                body.put("inventory_category_id", inventoryCategoryId)
            } else {
                body.put("inventory_category_id", JSONObject.NULL)
            }
            val (code, json) = request(
                base, "/inventory/equipment/$equipmentId", "PUT", token, body, userAgent,
            )
            if (code !in 200..299) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            Pair(parseEquipment(json.optJSONObject("equipment")), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }

    /** Foto hochladen — sendet die Bilddatei als multipart/form-data (JPEG). */
    fun uploadInventoryPhoto(
        base: String,
        token: String,
        equipmentId: Int,
        photoFile: File,
        userAgent: String? = null,
    ): Pair<ApiEquipment?, String?> {
        return try {
            // A missing or zero-length file is rejected before any connection is opened.
            if (!photoFile.exists() || photoFile.length() < 1L) {
                return Pair(null, "Keine Bilddatei")
            }
            // The boundary changes on every call. The same value must be used in the Content-Type
            // header, the opening delimiter and the closing delimiter.
            val b = "----NetDateBound" + System.currentTimeMillis()
            val conn = (URL(apiUrl(base, "/inventory/equipment/$equipmentId/photo"))
                .openConnection() as HttpURLConnection)
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 30_000
            // Hochladen kann bei langsamer Verbindung / grossem File dauern
            conn.readTimeout = 120_000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$b")
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (!userAgent.isNullOrBlank()) conn.setRequestProperty("User-Agent", userAgent)
            conn.outputStream.use { os ->
                val out = DataOutputStream(os)
                out.writeBytes("--$b\r\n")
                out.writeBytes(
                    "Content-Disposition: form-data; name=\"photo\"; " +
                        "filename=\"${photoFile.name}\"\r\n"
                )
                out.writeBytes("Content-Type: image/jpeg\r\n\r\n")
                out.flush()
                FileInputStream(photoFile).use { it.copyTo(os) }
                // The closing delimiter ends with "--" and must come after the file bytes, or the
                // server sees an unterminated part.
                out.writeBytes("\r\n--$b--\r\n")
                out.flush()
            }
            // Reading the response code sends the request and waits for the reply. Token renewal
            // runs after that and before the body is read and the connection closed.
            val code = conn.responseCode
            captureRenewedToken(conn)
            val body = readBody(conn)
            conn.disconnect()
            // A body that is not JSON is kept under "_raw". "detail" is then blank and the error
            // falls back to "Fehler (code)".
            val json = try {
                if (body.isBlank()) JSONObject() else JSONObject(body)
            } catch (e: Exception) {
                JSONObject().put("_raw", body)
            }
            if (code !in 200..299) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            Pair(parseEquipment(json.optJSONObject("equipment")), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }

    /** Foto des Geräts löschen — das Gerät selbst bleibt. */
    fun deleteInventoryPhoto(
        base: String,
        token: String,
        equipmentId: Int,
        userAgent: String? = null,
    ): Pair<ApiEquipment?, String?> {
        return try {
            val (code, json) =
                request(
                    base,
                    "/inventory/equipment/$equipmentId/photo",
                    "DELETE",
                    token,
                    userAgent = userAgent,
                )
            if (code !in 200..299) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            Pair(parseEquipment(json.optJSONObject("equipment")), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }

    fun inventoryQuickCreate(
        base: String,
        token: String,
        inventoryNumber: String,
        name: String,
        category: String = "technik",
        checkoutEmployeeId: Int? = null,
        userAgent: String? = null,
    ): Pair<ApiEquipment?, String?> {
        return try {
            val body = JSONObject()
                .put("inventory_number", inventoryNumber.trim())
                .put("name", name.trim())
                .put("category", category)
                .put("source", "app")
            // The employee is added only for a positive id. Otherwise the field is absent, not
            // null.
            if (checkoutEmployeeId != null && checkoutEmployeeId > 0) {
                body.put("checkout_employee_id", checkoutEmployeeId)
            }
            val (code, json) = request(
                base, "/inventory/quick-create", "POST", token, body, userAgent,
            )
            if (code !in 200..299) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            Pair(parseEquipment(json.optJSONObject("equipment")), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }

    fun inventoryCheckout(
        base: String,
        token: String,
        equipmentId: Int,
        toEmployeeId: Int? = null,
        toVehicleId: Int? = null,
        note: String? = null,
        userAgent: String? = null,
    ): Pair<ApiEquipment?, String?> {
        return try {
            val body = JSONObject()
                .put("equipment_id", equipmentId)
                .put("source", "app")
            // Zero or negative ids leave the target out entirely. Both targets may be sent
            // together, or neither.
            if (toEmployeeId != null && toEmployeeId > 0) body.put("to_employee_id", toEmployeeId)
            if (toVehicleId != null && toVehicleId > 0) body.put("to_vehicle_id", toVehicleId)
            // A blank note is left out, but a non-blank note is sent untrimmed.
            if (note != null && note.isNotBlank()) body.put("note", note)
            val (code, json) = request(
                base, "/inventory/checkout", "POST", token, body, userAgent,
            )
            // Only exactly 200 counts as success here, while update, photo and quick-create accept
            // any 2xx.
            if (code != 200) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            Pair(parseEquipment(json.optJSONObject("equipment")), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }

    fun inventoryCheckin(
        base: String,
        token: String,
        equipmentId: Int,
        userAgent: String? = null,
    ): Pair<ApiEquipment?, String?> {
        return try {
            val body = JSONObject()
                .put("equipment_id", equipmentId)
                .put("source", "app")
            val (code, json) = request(
                base, "/inventory/checkin", "POST", token, body, userAgent,
            )
            if (code != 200) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            Pair(parseEquipment(json.optJSONObject("equipment")), null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }

    /** Meine ausgegebenen Geräte samt Mitarbeitername. */
    fun fetchInventoryMine(
        base: String,
        token: String,
        userAgent: String? = null,
    ): MyEquipmentResult {
        return try {
            val (code, json) = request(base, "/inventory/mine", "GET", token, userAgent = userAgent)
            when (code) {
                200 -> {
                    val emp = json.optJSONObject("employee")
                    // A missing "items" array gives an empty list, not an error.
                    val arr = json.optJSONArray("items") ?: JSONArray()
                    val items = buildList {
                        for (i in 0 until arr.length()) {
                            // Entries that are not objects, or that parseEquipment returns null
                            // for, are dropped without an error.
                            parseEquipment(arr.optJSONObject(i))?.let { add(it) }
                        }
                    }
                    MyEquipmentResult(
                        ok = true,
                        items = items,
                        employeeName = emp?.optString("name", "")?.trim()?.takeIf { it.isNotEmpty() },
                    )
                }
                else -> {
                    val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                    MyEquipmentResult(false, error = detail)
                }
            }
        } catch (e: Exception) {
            // The error here may be null when the exception has no message, unlike the
            // Pair-returning calls, which fall back to "Fehler".
            MyEquipmentResult(false, error = e.message)
        }
    }

    /** Nächste freie Inventarnummer. Jahr optional (2000–2100). */
    fun inventoryNextNumber(
        base: String,
        token: String,
        year: Int? = null,
        userAgent: String? = null,
    ): Pair<String?, String?> {
        return try {
            // A year outside 2000..2100 is dropped silently and the request goes out without a
            // year.
            val path = if (year != null && year in 2000..2100) {
                "/inventory/next-number?year=$year"
            } else {
                "/inventory/next-number"
            }
            val (code, json) = request(base, path, "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return Pair(null, detail)
            }
            val num = json.optString("inventory_number", "").trim()
            // A 200 response with an empty or missing number is still reported as an error.
            if (num.isEmpty()) return Pair(null, "Keine Nummer")
            Pair(num, null)
        } catch (e: Exception) {
            Pair(null, e.message ?: "Fehler")
        }
    }

    fun fetchInventoryCategories(
        base: String,
        token: String,
        userAgent: String? = null,
    ): InventoryCategoriesResult {
        return try {
            val (code, json) = request(base, "/inventory/categories", "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return InventoryCategoriesResult(false, error = detail)
            }
            val arr = json.optJSONArray("items") ?: JSONArray()
            val items = buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optInt("id", 0)
                    val name = o.optString("name", "").trim()
                    // Entries with an id below 1 or a blank name are skipped. A missing sort_order
                    // becomes 0.
                    if (id < 1 || name.isEmpty()) continue
                    add(
                        InventoryCategory(
                            id = id,
                            name = name,
                            sortOrder = o.optInt("sort_order", 0),
                        ),
                    )
                }
            }
            InventoryCategoriesResult(true, items)
        } catch (e: Exception) {
            InventoryCategoriesResult(false, error = e.message)
        }
    }

    /** Lädt die Geräteliste von /inventory/custody. */
    fun fetchInventoryCustody(
        base: String,
        token: String,
        userAgent: String? = null,
    ): MyEquipmentResult {
        return try {
            val (code, json) = request(base, "/inventory/custody", "GET", token, userAgent = userAgent)
            if (code != 200) {
                val detail = json.optString("detail").ifBlank { "Fehler ($code)" }
                return MyEquipmentResult(false, error = detail)
            }
            val arr = json.optJSONArray("items") ?: JSONArray()
            val items = buildList {
                for (i in 0 until arr.length()) {
                    parseEquipment(arr.optJSONObject(i))?.let { add(it) }
                }
            }
            MyEquipmentResult(ok = true, items = items)
        } catch (e: Exception) {
            MyEquipmentResult(false, error = e.message)
        }
    }
}
