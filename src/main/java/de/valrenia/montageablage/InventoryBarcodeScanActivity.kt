package de.valrenia.montageablage

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/**
 * Scannt die Inventarnummer vom Etikett (QR-/Data-Matrix-/Strichcode) oder nimmt eine
 * getippte Nummer an und gibt sie mit RESULT_OK unter [EXTRA_INVENTORY_NUMBER] zurück.
 */
class InventoryBarcodeScanActivity : AppCompatActivity() {

    private lateinit var scanView: DecoratedBarcodeView
    private lateinit var edtNumber: EditText
    /** Verhindert mehrere Ergebnisse, da decodeContinuous jeden Treffer meldet. */
    private var delivered = false
    /** Die Kamera-Berechtigung wird nur einmal erfragt, nicht bei jedem onResume. */
    private var permissionAsked = false

    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            scanView.resume()
        } else {
            // Ohne Kamera bleibt die Eingabe per Hand.
            Toast.makeText(this, R.string.err_camera, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory_scan)

        scanView = findViewById(R.id.previewInventoryScan)
        edtNumber = findViewById(R.id.edtInventoryScanNumber)

        scanView.barcodeView.decoderFactory = DefaultDecoderFactory(
            listOf(
                BarcodeFormat.QR_CODE,
                BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.CODE_128,
                BarcodeFormat.CODE_39,
                BarcodeFormat.EAN_13,
            )
        )
        scanView.setStatusText(getString(R.string.inventar_scan_hint))
        scanView.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                deliver(result.text.orEmpty())
            }

            override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {}
        })

        findViewById<MaterialButton>(R.id.btnInventoryScanManual).setOnClickListener { submitTyped() }
        edtNumber.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                submitTyped()
                true
            } else {
                false
            }
        }
        findViewById<MaterialButton>(R.id.btnInventoryScanCancel).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        if (hasCameraPermission()) {
            scanView.resume()
        } else if (!permissionAsked) {
            permissionAsked = true
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onPause() {
        scanView.pause()
        super.onPause()
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    private fun submitTyped() {
        val typed = edtNumber.text?.toString()?.trim().orEmpty()
        if (typed.isEmpty()) {
            edtNumber.error = getString(R.string.inventar_number_hint)
            return
        }
        deliver(typed)
    }

    private fun deliver(raw: String) {
        val code = raw.trim()
        if (code.isEmpty() || delivered) return
        delivered = true
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_INVENTORY_NUMBER, code))
        finish()
    }

    companion object {
        /** Ergebnis-Schlüssel; die Empfänger lesen "inventory_code". */
        const val EXTRA_INVENTORY_NUMBER = "inventory_code"

        fun intent(ctx: Context): Intent = Intent(ctx, InventoryBarcodeScanActivity::class.java)
    }
}
