/*
 * Finds paired label printers over Bluetooth, reads their status and prints inventory-number
 * labels through the printer SDK. Bonded devices are filtered by display name, and
 * resolveModelFromName maps each name to a PrinterModel constant. Both fetchStatus and
 * printInventoryLabelSync check permissions and the adapter, open a driver through
 * openPrinterDriver, query the printer status and close the channel in a finally block. Band width
 * comes from the SDK label size, then from the measured media width, then from the caller's
 * preference or the stored FolderPrefs value. Each successful print that uses a standard width
 * stores it back, so later prints fall back to the last width that worked.
 */
package de.valrenia.montageablage

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.obvovan.sdk.lmprinter.Channel
import com.obvovan.sdk.lmprinter.GetStatusError
import com.obvovan.sdk.lmprinter.OpenChannelError
import com.obvovan.sdk.lmprinter.PrintError
import com.obvovan.sdk.lmprinter.PrinterDriverGenerator
import com.obvovan.sdk.lmprinter.PrinterModel
import com.obvovan.sdk.lmprinter.PrinterStatus
import com.obvovan.sdk.lmprinter.setting.PTPrintSettings
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Druck direkt über Bluetooth Classic ([Channel.newBluetoothChannel]) auf Brother-Band-Etikettendrucker,
 * mit Bluetooth Low Energy als Ausweich beim Verbindungsaufbau.
 */
object BrotherBluetoothPrintService {

    /**
     * Gepaarter Brother-Drucker für [fetchStatus] / [printInventoryLabelSync]:
     *  • [name] – Bluetooth-Anzeigename des gepaarten Druckers,
     *  • [address] – Bluetooth-Adresse,
     *  • [model] – zugehörige [PrinterModel]-Konstante aus dem Brother-SDK.
     */
    data class BondedPrinter(
        val name: String,
        val address: String,
        val model: PrinterModel,
    )

    /**
     * Status snapshot returned by fetchStatus; when errorMessage is set, the other fields are null
     * except model, which is kept when the printer itself reports an error.
     */
    data class StatusInfo(
        val model: PrinterModel?,
        val bandMm: Int?,
        val labelSize: PTPrintSettings.LabelSize?,
        val errorMessage: String?,
    )

    /**
     * Outcome of a print attempt; Failure carries a localized, user-facing message or the
     * exception message.
     */
    sealed class PrintResult {
        data object Success : PrintResult()
        data class Failure(val message: String) : PrintResult()
    }

    /** Ein einzelner Hintergrund-Thread, damit parallele Print-Aufrufe nicht gleichzeitig das BT-Channel öffnen. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    /** Bluetooth-Runtime-Berechtigungen für API 31+ (Android 12 und höher). */
    fun requiredBluetoothPermissions(): Array<String> {
        // Below API 31 no runtime Bluetooth permissions are requested, so
        // missingBluetoothPermissions returns an empty array and hasBluetoothPermissions returns
        // true.
        return if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )
        } else {
            emptyArray()
        }
    }

    /** Welche Berechtigungen fehlen noch (für Anfragedialog). */
    fun missingBluetoothPermissions(ctx: Context): Array<String> {
        // Keeps only the permissions that are not yet granted, in the order of
        // requiredBluetoothPermissions, so the result can go straight to a permission request.
        return requiredBluetoothPermissions().filter { perm ->
            ContextCompat.checkSelfPermission(ctx, perm) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
    }

    fun hasBluetoothPermissions(ctx: Context): Boolean = missingBluetoothPermissions(ctx).isEmpty()

    // Veralteter Name, nur noch als Alias für hasBluetoothPermissions
    @Deprecated("Use hasBluetoothPermissions", ReplaceWith("hasBluetoothPermissions(ctx)"))
    fun hasBluetoothConnectPermission(ctx: Context): Boolean = hasBluetoothPermissions(ctx)

    /** Aktueller Bluetooth-Adapter (alle Android-Versionen). */
    fun bluetoothAdapter(ctx: Context): BluetoothAdapter? {
        // The safe cast yields null when the system service is absent, and callers treat that as
        // Bluetooth being unavailable.
        val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return bm?.adapter
    }

    /**
     * **Gepaarte** Geräte, deren Name auf einen Brother-
     * Etikettendrucker hindeutet, und zu einem von [PrinterModel] passen. Sortiert nach Name.
     * Setzt die Runtime-Berechtigungen voraus (BLUETOOTH_CONNECT und BLUETOOTH_SCAN unter API 31+).
     */
    @SuppressLint("MissingPermission")
    fun listBondedBrotherPrinters(ctx: Context): List<BondedPrinter> {
        // Every failed precondition gives an empty list rather than an error, so callers cannot
        // tell a missing permission from having no paired printers.
        if (!hasBluetoothPermissions(ctx)) return emptyList()
        val adapter = bluetoothAdapter(ctx) ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        val bonded = try {
            // A null bonded set is treated as empty.
            adapter.bondedDevices ?: emptySet()
        } catch (_: SecurityException) {
            // A SecurityException from reading bonded devices also yields an empty list instead of
            // propagating.
            return emptyList()
        }
        return bonded.mapNotNull { dev ->
            val name = dev.name?.trim().orEmpty()
            if (name.isEmpty() || !looksLikeBrotherPrinter(name)) return@mapNotNull null
            // A device that passes the name heuristic but matches no known PrinterModel is
            // dropped, so only printers with a resolvable model are listed.
            val model = resolveModelFromName(name) ?: return@mapNotNull null
            BondedPrinter(name = name, address = dev.address, model = model)
        }.sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    /** Grobe Heuristik über den Bluetooth-Anzeigenamen (z. B. „Brother PT-E550W“). */
    fun looksLikeBrotherPrinter(name: String): Boolean {
        // The name is upper-cased once, so the literal substring and prefix checks below ignore
        // case.
        val u = name.uppercase(Locale.ROOT)
        if (u.contains("BROTHER")) return true
        if (u.contains("P-TOUCH") || u.contains("PTOUCH")) return true
        // Prefixes are checked with both hyphen and underscore separators.
        if (u.startsWith("PT-") || u.startsWith("PT_") || u.startsWith("QL-") || u.startsWith("QL_")) return true
        // Last check, as a regex that ignores case: a word boundary followed by PT, an optional
        // hyphen or whitespace, then letters or digits, for example "PT E550".
        if (Regex("""\bPT[-\s]?[A-Z0-9]+""", RegexOption.IGNORE_CASE).containsMatchIn(name)) return true
        return false
    }

    /**
     * Versucht aus dem Gerätenamen eine unterstützte [PrinterModel]-Konstante zu lesen.
     * Beispiele:  „Brother PT-E550W“ → PT_E550W • „QL-820NWB“ → QL_820NWB •
     * „PT E550“ → PT_E550.
     */
    fun resolveModelFromName(deviceName: String): PrinterModel? {
        // Normalizes the name: upper case, spaces and hyphens become underscores, and all other
        // characters except A-Z, 0-9 and underscore are removed. "Brother PT-E550W" becomes
        // "BROTHER_PT_E550W".
        val u = deviceName.uppercase(Locale.ROOT)
            .replace(' ', '_').replace('-', '_')
            .replace(Regex("[^A-Z0-9_]"), "")

        // Kandidaten aus dem Namen sammeln, dann gegen alle PrinterModel-Konstanten matchen.
        val candidates = mutableListOf<String>()
        // PT_ candidates are collected before QL_ candidates, so a PT match is tried first when a
        // name contains both.
        Regex("PT_[A-Z0-9]+").findAll(u).forEach { candidates.add(it.value) }
        Regex("QL_[A-Z0-9]+").findAll(u).forEach { candidates.add(it.value) }

        // The separator-less path runs only when no PT_ or QL_ token was found. "PTE550W" matches
        // PT[A-Z]?[0-9]+[A-Z]* as "PTE550W" and is rebuilt to "PT_E550W".
        if (candidates.isEmpty()) {
            // Namen ohne Trenner wie „PTE550W“ → „PT_E550W“
            Regex("PT[A-Z]?[0-9]+[A-Z]*").find(u)?.value
                ?.let { v ->
                    val rebuilt = v.replace(Regex("(^PT)([A-Z0-9].*)"), "$1_$2")
                    candidates.add(rebuilt)
                }
        }
        // Candidates are tried in order, and the first exact enum name match, ignoring case, is
        // returned.
        for (c in candidates) {
            PrinterModel.values().firstOrNull { pm -> pm.name.equals(c, true) }?.let { return it }
            if (!c.startsWith("PT_")) {
                // A candidate without the PT_ prefix, such as "QL_820NWB", is also tried as
                // "PT_QL_820NWB".
                PrinterModel.values().firstOrNull { pm -> pm.name.equals("PT_$c", true) }?.let { return it }
            }
        }

        // Letzter Prüfschritt: längster PT_*-Modellname, der im Gerätenamen vorkommt
        return PrinterModel.values()
            .filter { it.name.startsWith("PT_") }
            .sortedByDescending { it.name.length }
            .firstOrNull { pm ->
                u.contains(pm.name.replace("_", "")) || u.contains(pm.name)
            }
    }

    /** Band-Mindestbreite → passendes SDK-[PTPrintSettings.LabelSize]-Konstrukt. */
    fun labelSizeForMm(mm: Int): PTPrintSettings.LabelSize = when {
        // Ranges round up to the next supported width, so 10 mm gives Width12mm and 20 mm gives
        // Width24mm; any value above 24, including very large ones, gives Width36mm.
        mm <= 12 -> PTPrintSettings.LabelSize.Width12mm
        mm <= 18 -> PTPrintSettings.LabelSize.Width18mm
        mm <= 24 -> PTPrintSettings.LabelSize.Width24mm
        else -> PTPrintSettings.LabelSize.Width36mm
    }

    /** SDK-[PTPrintSettings.LabelSize] → mm (null = unbekannte Größe). */
    fun mmFromLabelSize(size: PTPrintSettings.LabelSize?): Int? = when (size) {
        // Inverse of labelSizeForMm, extended with the narrower SDK sizes that labelSizeForMm
        // never produces.
        PTPrintSettings.LabelSize.Width36mm -> 36
        PTPrintSettings.LabelSize.Width24mm -> 24
        PTPrintSettings.LabelSize.Width18mm -> 18
        PTPrintSettings.LabelSize.Width12mm -> 12
        PTPrintSettings.LabelSize.Width9mm -> 9
        PTPrintSettings.LabelSize.Width6mm -> 6
        // The 3.5 mm size is reported as 4 because the result is an Int.
        PTPrintSettings.LabelSize.Width3_5mm -> 4
        else -> null
    }

    /** Gemessene Druckbreite in mm → passende Standard-Bandbreite (null bei Breite ≤ 0). */
    fun mmFromWidth(widthMm: Int): Int? {
        // Zero or negative widths mean no usable measurement and return null, so callers fall
        // through to their next fallback.
        if (widthMm <= 0) return null
        return when {
            // Thresholds sit slightly above each band width to absorb measurement tolerance; a
            // measured 15 mm maps to 18, and 26 mm maps to 24.
            widthMm <= 14 -> 12
            widthMm <= 20 -> 18
            widthMm <= 28 -> 24
            else -> 36
        }
    }

    /** Bluetooth-Channel öffnen – bei fehlenden Berechtigungen oder Stream-Fehler BLE als Ausweich. */
    private fun openPrinterDriver(
        ctx: Context,
        adapter: BluetoothAdapter,
        mac: String,
    ): Pair<com.obvovan.sdk.lmprinter.PrinterDriver?, String?> {
        // Bluetooth Classic is tried first; the result pair holds a driver on success or a
        // user-facing message otherwise.
        val btResult = PrinterDriverGenerator.openChannel(Channel.newBluetoothChannel(mac, adapter))
        // Only a non-NoError code leads to the fallback logic below; on success the classic driver
        // is returned at the end.
        if (btResult.error.code != OpenChannelError.ErrorCode.NoError) {
            // Bluetooth Classic fehlgeschlagen → Versuch über BLE
            val insufficient = btResult.error.code ==
                OpenChannelError.ErrorCode.InsufficientPermissions
            val openFailure = btResult.error.code ==
                OpenChannelError.ErrorCode.OpenStreamFailure
            // BLE is attempted only for missing permissions or a stream-open failure; any other
            // classic error is reported right away.
            if (insufficient || openFailure) {
                try {
                    // Exceptions from the BLE attempt are swallowed, so a failed BLE attempt
                    // always reports the classic error, not the BLE one.
                    val ble = PrinterDriverGenerator.openChannel(
                        Channel.newBluetoothLowEnergyChannel(mac, ctx, adapter),
                    )
                    // A BLE result with any error code other than NoError falls through to the
                    // classic error message.
                    if (ble.error.code == OpenChannelError.ErrorCode.NoError) {
                        return Pair(ble.driver, null)
                    }
                } catch (_: Exception) {
                    // ignorieren – Originalfehler unten melden
                }
            }
            // Missing permissions get a dedicated message; every other classic error reports its
            // error code name.
            val msg = if (insufficient) {
                ctx.getString(R.string.brother_bt_insufficient_permissions)
            } else {
                ctx.getString(R.string.brother_bt_connect_fail, btResult.error.code.name)
            }
            // Returns null for the driver together with the message.
            return Pair(null, msg)
        }
        // The classic result's driver is returned with no message.
        return Pair(btResult.driver, null)
    }

    /**
     * Liest den **Druckerstatus** über dieselbe Bluetooth-Verbindung wie der Druck.
     * Liefert Modell und – bei Band-Etiketten – die aktuelle Bandbreite.
     * Typische Statusfehler (Papier leer, Deckel offen …) erscheinen in [StatusInfo.errorMessage].
     *
     * Synchron; bitte nicht auf dem UI-Thread aufrufen.
     */
    @SuppressLint("MissingPermission")
    fun fetchStatus(ctx: Context, printer: BondedPrinter): StatusInfo {
        // The permission, adapter and enabled checks run before any channel is opened, so no
        // driver exists yet and nothing needs closing on these early returns.
        if (!hasBluetoothPermissions(ctx)) {
            return StatusInfo(null, null, null, ctx.getString(R.string.brother_bt_need_permission))
        }
        val adapter = bluetoothAdapter(ctx)
            ?: return StatusInfo(null, null, null, ctx.getString(R.string.brother_bt_unavailable))
        // Bluetooth MUSS eingeschaltet sein
        if (!adapter.isEnabled) {
            return StatusInfo(null, null, null, ctx.getString(R.string.brother_bt_disabled))
        }
        // Exceptions thrown while opening are turned into a StatusInfo with the exception message,
        // or a generic message when that message is null.
        val chResult = try {
            openPrinterDriver(ctx, adapter, printer.address)
        } catch (e: Exception) {
            return StatusInfo(null, null, null, e.message ?: ctx.getString(R.string.brother_bt_print_fail))
        }
        // A null driver means openPrinterDriver failed, and its message is used when present.
        val driver = chResult.first
            ?: return StatusInfo(
                null, null, null,
                chResult.second ?: ctx.getString(R.string.brother_bt_print_fail),
            )
        // Every return inside this try, including the early ones, still runs the finally block, so
        // the channel is closed exactly once after a successful open.
        return try {
            val statusResult = driver.getPrinterStatus()
            // A failed status query reports the SDK error code name and returns no model.
            if (statusResult.error.code != GetStatusError.ErrorCode.NoError) {
                return StatusInfo(
                    null, null, null,
                    ctx.getString(R.string.brother_bt_status_fail, statusResult.error.code.name),
                )
            }
            val status = statusResult.printerStatus
            val errCode = status.errorCode
            // A printer-side error such as cover open keeps the reported model but drops the band
            // data.
            if (errCode != null && errCode != PrinterStatus.ErrorCode.NoError) {
                return StatusInfo(status.model, null, null, statusErrorMessage(ctx, errCode))
            }
            // Band-Breite: direkt aus [PTPrintSettings.LabelSize]; sonst Druckbreite über mediaInfo
            val size = status.mediaInfo?.ptLabelSize
            // Band width comes from the SDK label size first, then from the measured media width;
            // a width_mm of 26 with no label size gives 24.
            val bandMm = mmFromLabelSize(size) ?: status.mediaInfo?.let { mmFromWidth(it.width_mm) }
            // Falls back to the model resolved from the device name when the status carries none.
            val model = status.model ?: printer.model
            // The label size falls back to one derived from bandMm, so it is null only when bandMm
            // is null.
            StatusInfo(model, bandMm, size ?: bandMm?.let { labelSizeForMm(it) }, null)
        } catch (e: Exception) {
            StatusInfo(null, null, null, e.message ?: ctx.getString(R.string.brother_bt_print_fail))
        } finally {
            try {
                driver.closeChannel()
            } catch (_: Exception) {
                // Fehler beim Schließen ignorieren
            }
        }
    }

    /** Asynchroner Druck im Hintergrund-Thread; [onDone] wird ebenfalls in diesem Hintergrund-Thread aufgerufen. */
    fun printInventoryLabelAsync(
        ctx: Context,
        printer: BondedPrinter,
        inventoryNumber: String,
        preferredBandMm: Int? = null,
        onDone: (PrintResult) -> Unit,
    ) {
        // Uses the application context so the queued task does not hold an Activity context while
        // it waits or runs.
        val app = ctx.applicationContext
        // The single-thread executor runs prints one after another, so a second call waits until
        // the first has closed its channel.
        io.execute {
            val r = printInventoryLabelSync(app, printer, inventoryNumber, preferredBandMm)
            // onDone runs on the executor thread, so UI work in it has to be posted to the main
            // thread.
            onDone(r)
        }
    }

    /**
     * Synchroner Druck. Nur vom Hintergrund-Thread aufrufen, nicht vom UI-Thread.
     */
    @SuppressLint("MissingPermission")
    fun printInventoryLabelSync(
        ctx: Context,
        printer: BondedPrinter,
        inventoryNumber: String,
        preferredBandMm: Int? = null,
    ): PrintResult {
        // The preconditions mirror fetchStatus and return before any channel is opened.
        if (!hasBluetoothPermissions(ctx)) {
            return PrintResult.Failure(ctx.getString(R.string.brother_bt_need_permission))
        }
        val adapter = bluetoothAdapter(ctx)
            ?: return PrintResult.Failure(ctx.getString(R.string.brother_bt_unavailable))
        if (!adapter.isEnabled) {
            return PrintResult.Failure(ctx.getString(R.string.brother_bt_disabled))
        }
        val chResult = try {
            openPrinterDriver(ctx, adapter, printer.address)
        } catch (e: Exception) {
            return PrintResult.Failure(e.message ?: ctx.getString(R.string.brother_bt_print_fail))
        }
        val driver = chResult.first
            ?: return PrintResult.Failure(
                chResult.second ?: ctx.getString(R.string.brother_bt_print_fail),
            )
        // As in fetchStatus, the finally block closes the driver on every path after a successful
        // open, including the early returns inside the try.
        return try {
            // Modell und Bandbreite direkt vom Drucker holen – so wird die Auflösung und Breite
            // auf das eingelegte Band abgestimmt (und nicht eine fest eingestellte Breite).
            var model = printer.model
            var actualMm = preferredBandMm
            var labelSize: PTPrintSettings.LabelSize? = null
            // Unlike fetchStatus, a failed status query does not stop the print; the preferred
            // width and the name-derived model are used instead.
            val statusResult = driver.getPrinterStatus()
            if (statusResult.error.code == GetStatusError.ErrorCode.NoError) {
                val status = statusResult.printerStatus
                val errCode = status.errorCode
                if (errCode != null && errCode != PrinterStatus.ErrorCode.NoError) {
                    // A printer-side error such as no paper or a jam stops the job before any
                    // bitmap is built.
                    return PrintResult.Failure(statusErrorMessage(ctx, errCode))
                }
                status.model?.let { model = it }
                val size = status.mediaInfo?.ptLabelSize
                labelSize = size
                // The priority order is SDK label size, then measured width, then preferredBandMm.
                actualMm = mmFromLabelSize(size) ?: status.mediaInfo?.let { mmFromWidth(it.width_mm) }
                    ?: actualMm
            }
            // The label size falls back to the band width, and then to the stored preference when
            // no width is known. With a preferred width of 18 and no status data, Width18mm is
            // used.
            val sizeForPrint = labelSize ?: labelSizeForMm(actualMm ?: FolderPrefs.brotherBandWidthMm(ctx))
            val bandMm = actualMm ?: FolderPrefs.brotherBandWidthMm(ctx)
            // The pixel size of the label bitmap is looked up from the same band width used for
            // the settings.
            val bandPx = BrotherLabelPrinter.BandWidth.fromMm(bandMm)
            // A null bitmap ends the job with the generic inventory print failure message.
            val bmp = BrotherLabelPrinter.buildLabelBitmap(
                inventoryNumber,
                bandPx.widthPx,
                bandPx.heightPx,
            ) ?: return PrintResult.Failure(ctx.getString(R.string.inventar_print_fail))

            // Druckeinstellungen für PT-P Band-Drucker
            val settings = com.obvovan.sdk.lmprinter.setting.PTPrintSettings(model).apply {
                // The label size and the image options are set on the settings created for the
                // resolved model before printing.
                this.labelSize = sizeForPrint
                // The SDK gets the app's files directory as its working path.
                workPath = ctx.filesDir.absolutePath
                isAutoCut = true
                scaleMode = com.obvovan.sdk.lmprinter.setting.PrintImageSettings.ScaleMode.FitPageAspect
                printOrientation =
                    com.obvovan.sdk.lmprinter.setting.PrintImageSettings.Orientation.Landscape
            }
            val printResult = driver.printImage(bmp, settings)
            // A print error reports the SDK error code name.
            if (printResult.code != PrintError.ErrorCode.NoError) {
                return PrintResult.Failure(
                    ctx.getString(R.string.brother_bt_print_error, printResult.code.name),
                )
            }
            // Only the four standard widths are stored, so a detected 9 mm tape prints but does
            // not replace the saved default.
            if (bandMm in setOf(12, 18, 24, 36)) {
                FolderPrefs.setBrotherBandWidthMm(ctx, bandMm)
            }
            PrintResult.Success
        } catch (e: Exception) {
            PrintResult.Failure(e.message ?: ctx.getString(R.string.brother_bt_print_fail))
        } finally {
            try {
                driver.closeChannel()
            } catch (_: Exception) {
                /* Fehler beim Schließen ignorieren */
            }
        }
    }

    /**
     * Maps the common printer-side error codes to localized messages; any other code is shown by
     * its enum name inside a generic message.
     */
    private fun statusErrorMessage(ctx: Context, code: PrinterStatus.ErrorCode): String =
        when (code) {
            PrinterStatus.ErrorCode.NoPaper -> ctx.getString(R.string.brother_bt_err_no_paper)
            PrinterStatus.ErrorCode.CoverOpen -> ctx.getString(R.string.brother_bt_err_cover)
            PrinterStatus.ErrorCode.Busy -> ctx.getString(R.string.brother_bt_err_busy)
            PrinterStatus.ErrorCode.PaperJam -> ctx.getString(R.string.brother_bt_err_jam)
            // Both battery codes share one message.
            PrinterStatus.ErrorCode.BatteryEmpty, PrinterStatus.ErrorCode.BatteryTrouble ->
                ctx.getString(R.string.brother_bt_err_battery)
            else -> ctx.getString(R.string.brother_bt_err_other, code.name)
        }
}
