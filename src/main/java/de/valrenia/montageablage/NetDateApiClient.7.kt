package de.valrenia.montageablage

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

class NetDateApiClient {

    fun fetchVehicleEvents(
        base: String,
        token: String,
        vehicleId: Int,
        userAgent: String? = null,
    ): Pair<List<VehicleEventItem>, String?> {
        return try {
            val (code, json) = request(base, "/wochenplanung/vehicles/$vehicleId/events", "GET", token, userAgent = userAgent)
            if (code != 200) {
                emptyList<VehicleEventItem>() to (json.optString("detail").ifBlank { "Fehler ($code)" })
            } else {
                val arr = json.optJSONArray("items") ?: JSONArray()
                val items = mutableListOf<VehicleEventItem>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    items.add(
                        VehicleEventItem(
                            id = o.optInt(""),
                            eventType = o.optString("event_type", "manual"),
                            typeLabel = o.optString("type_label", "Eintrag").ifBlank { "Eintrag" },
                            eventDate = o.optString("event_date", ""),
                            odometerKm = if (o.has("odometer_km") && !o.isNull("odometer_km")) o.optInt("odometer_km") else null,
                            location = optNullableString(o, "location"),
                            title = optNullableString(o, "title"),
                            notes = optNullableString(o, "notes"),
                            createdByName = o.optString("created_by_name", "").trim().takeIf { it.isNotEmpty() && it != "null" },
                            createdAt = o.optString("created_at", ""),
                        )
                    )
                }
                items to null
            }
        } catch (e: Exception) {
            emptyList<VehicleEventItem>() to e.message
        }
    }

    fun fetchVehicleUsage(
        base: String,
        token: String,
        vehicleId: Int,
        userAgent: String? = null,
    ): Pair<List<VehicleUsageItem>, String?> {
        return try {
            val (code, json) = request(base, "/wochenplanung/vehicles/$vehicleId/usage", "GET", token, userAgent = userAgent)
            if (code != 200) {
                emptyList<VehicleUsageItem>() to (json.optString("detail").ifBlank { "Fehler ($code)" })
            } else {
                val arr = json.optJSONArray("items") ?: JSONArray()
                val items = mutableListOf<VehicleUsageItem>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    items.add(
                        VehicleUsageItem(
                            employeeName = o.optString("employee_name", ""),
                            dateFrom = o.optString("date_from", ""),
                            dateTo = o.optString("date_to", ""),
                            days = o.optInt("days", 1),
                        )
                    )
                }
                items to null
            }
        } catch (e: Exception) {
            emptyList<VehicleUsageItem>() to e.message
        }
    }

    fun markAllMessagesRead(
        base: String,
        token: String,
        userAgent: String? = null,
    ): ApiInboxActionResult {
        return try {
            val (code, json) = request(base, "/messages/read-all", "POST", token, JSONObject(), userAgent = userAgent)
            if (code != 200) {
                ApiInboxActionResult(false, error = json.optString("detail").ifBlank { "Fehler ($code)" })
            } else {
                ApiInboxActionResult(true, result = 0)
            }
        } catch (e: Exception) {
            ApiInboxActionResult(false, error = e.message)
        }
    }

    // --- Logistik Inventur ---

    private fun parseInventurSummary(o: JSONObject?): InventurSessionSummary? {
        if (o == null) return null
        val id = o.optInt("", 0)
        if (id < 1) return null
        return InventurSessionSummary(
            id = id,
            holderType = o.optString("holder_type", ""),
            holderId = o.optInt("holder_id", 0),
            holderLabel = o.optString("holder_label", "").ifBlank { "" },
            inventurDate = o.optString("inventur_date", ""),
            status = o.optString("status", "open"),
            lineCount = o.optInt("line_count", 0),
            checkedCount = o.optInt("checked_count", 0),
            openCount = o.optInt("open_count", 0),
            missingCount = o.optInt("missing_count", 0),
            note = optNullableString(o, "note"),
        )
    }

    private fun parseInventurDetail(o: JSONObject?): InventurSessionDetail? {
        val summary = parseInventurSummary(o) ?: return null
        val arr = o?.optJSONArray("lines") ?: JSONArray()
        val lines = mutableListOf<InventurLine>()
        for (i in 0 until arr.length()) {
            val line = arr.optJSONObject(i) ?: continue
            val assetId = line.optInt("", 0)
            if (assetId < 1) continue
            val vorhanden = if (line.isNull("vorhanden")) null else line.optBoolean("vorhanden", false)
            lines.add(
                InventurLine(
                    assetId = assetId,
                    inventoryNumber = optNullableString(line, "inventory_number"),
                    name = line.optString("name", "").ifBlank { "" },
                    note = optNullableString(line, "note"),
                    vorhanden = vorhanden,
                    isAccessory = line.optBoolean("is_accessory", false),
                )
            )
        }
        return InventurSessionDetail(summary, lines)
    }

    fun fetchInventurSessions(base: String, token: String, userAgent: String? = null): InventurListResult {
        return try {
            val (code, json) = request(base, "/inventory/inventur", "GET", token, userAgent = userAgent)
            if (code != 200) {
                return InventurListResult(false, error = json.optString("detail").ifBlank { "Fehler ($code)" })
            }
            val arr = json.optJSONArray("items") ?: JSONArray()
            val items = mutableListOf<InventurSessionSummary>()
            for (i in 0 until arr.length()) {
                parseInventurSummary(arr.optJSONObject(i))?.let { items.add(it) }
            }
            InventurListResult(true, items = items)
        } catch (e: Exception) {
            InventurListResult(false, error = e.message)
        }
    }

    fun fetchInventurSession(base: String, token: String, id: Int, userAgent: String? = null): InventurDetailResult {
        return try {
            val (code, json) = request(base, "/inventory/inventur/$id", "GET", token, userAgent = userAgent)
            if (code != 200) {
                return InventurDetailResult(false, error = json.optString("detail").ifBlank { "Fehler ($code)" })
            }
            val detail = parseInventurDetail(json.optJSONObject("session"))
            if (detail == null) InventurDetailResult(false, error = "Ungültige Antwort")
            else InventurDetailResult(true, detail = detail)
        } catch (e: Exception) {
            InventurDetailResult(false, error = e.message)
        }
    }

    fun fetchInventurHolders(base: String, token: String, kind: String, userAgent: String? = null): InventurHoldersResult {
        return try {
            val encoded = URLEncoder.encode(kind, "UTF-8")
            val (code, json) = request(
                base,
                "/inventory/inventur/holders?kind=$encoded",
                "GET",
                token,
                userAgent = userAgent,
            )
            if (code != 200) {
                return InventurHoldersResult(false, error = json.optString("detail").ifBlank { "Fehler ($code)" })
            }
            val arr = json.optJSONArray("items") ?: JSONArray()
            val holders = mutableListOf<InventurHolderOption>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val holderId = o.optInt("", 0)
                if (holderId < 1) continue
                holders.add(
                    InventurHolderOption(
                        holderId = holderId,
                        label = o.optString("label", "#$holderId").ifBlank { "#$holderId" },
                        name = o.optString("name", "").trim().ifBlank { o.optString("label", "#$holderId").ifBlank { "#$holderId" } },
                        kennzeichen = optNullableString(o, "kennzeichen"),
                        sub = optNullableString(o, "sub"),
                        itemCount = o.optInt("item_count", 0),
                    )
                )
            }
            InventurHoldersResult(true, holders = holders)
        } catch (e: Exception) {
            InventurHoldersResult(false, error = e.message)
        }
    }

    fun downloadInventurExcel(
        base: String,
        token: String,
        sessionId: Int,
        userAgent: String? = null,
    ): InventurExportResult {
        return try {
            val url = URL(apiUrl(base, "/inventory/inventur/$sessionId/excel"))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 20_000
                readTimeout = 90_000
                setRequestProperty(
                    "Accept",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet, application/json",
                )
                if (!userAgent.isNullOrBlank()) setRequestProperty("User-Agent", userAgent)
                if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            }
            val code = conn.responseCode
            captureRenewedToken(conn)
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            val contentType = conn.contentType.orEmpty()
            val disposition = conn.getHeaderField("Content-Disposition").orEmpty()
            conn.disconnect()
            if (code !in 200..299) {
                val detail = try {
                    JSONObject(bytes.toString(StandardCharsets.UTF_8)).optString("detail")
                } catch (_: Exception) { "" }
                return InventurExportResult(
                    ok = false,
                    error = detail.ifBlank { "Excel-Export fehlgeschlagen ($code)" },
                )
            }
            if (contentType.contains("json", true)) {
                val detail = try {
                    JSONObject(bytes.toString(StandardCharsets.UTF_8)).optString("detail")
                } catch (_: Exception) { "" }
                return InventurExportResult(
                    ok = false,
                    error = detail.ifBlank { "Excel-Export fehlgeschlagen" },
                )
            }
            var filename = "Inventur_Protokoll_$sessionId"
            val match = Regex("filename\\*?=(?:UTF-8''|\")?([^\";]+)", RegexOption.IGNORE_CASE)
                .find(disposition)
            if (match != null) {
                val raw = match.groupValues[1].trim(*charArrayOf())
                filename = try {
                    URLDecoder.decode(raw, "UTF-8")
                } catch (_: Exception) {
                    raw
                }
            }
            InventurExportResult(
                ok = true,
                bytes = bytes,
                filename = filename,
                mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            )
        } catch (e: Exception) {
            InventurExportResult(false, error = e.message)
        }
    }

    fun createInventurSession(
        base: String,
        token: String,
        holderType: String,
        holderId: Int,
        inventurDate: String? = null,
        userAgent: String? = null,
    ): InventurDetailResult {
        return try {
            val body = JSONObject()
                .put("holder_type", holderType)
                .put("holder_id", holderId)
            if (!inventurDate.isNullOrBlank()) body.put("inventur_date", inventurDate)
            val (code, json) = request(base, "/inventory/inventur", "POST", token, body, userAgent = userAgent)
            if (code != 200 && code != 201) {
                return InventurDetailResult(false, error = json.optString("detail").ifBlank { "Fehler ($code)" })
            }
            val detail = parseInventurDetail(json.optJSONObject("session"))
            if (detail == null) InventurDetailResult(false, error = "Ungültige Antwort")
            else InventurDetailResult(true, detail = detail)
        } catch (e: Exception) {
            InventurDetailResult(false, error = e.message)
        }
    }
}
