/*
 * Builds the equipment ("Technik") detail dialog and its photo views. showTechnikDetail inflates
 * the dialog layout and fills every field from an ApiEquipment. It hides or shows action buttons
 * based on the manage permission, custody state and inventory number, and hands each button to the
 * matching inventory action. The photo is loaded by bindInventoryDetailPhoto on a background
 * thread. The URL it stores in the image tag is what a tap passes to showInventoryPhotoFullscreen,
 * which downloads the same image again into a full-screen dialog. All view updates after a
 * download go back through runOnUiThread.
 */
package de.valrenia.montageablage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    // ── Technik ──────────────────────────────────────────────────────────────

    private fun showTechnikDetail(item: NetDateApiClient.ApiEquipment) {
        // The method header cannot carry a comment, so this describes showTechnikDetail. It fills
        // the inflated view before building the AlertDialog, and every listener captures this item
        // and the trimmed inventory text. Missing text values fall back to "—", and optional
        // blocks such as accessories, notes and last usage are set to GONE when empty.
        val dv = layoutInflater.inflate(R.layout.dialog_technik_detail, null)
        val imgPhoto = dv.findViewById<ImageView>(R.id.imgTechnikDetailPhoto)
        val photoEmpty = dv.findViewById<View>(R.id.technikDetailPhotoEmpty)
        val btnPhoto = dv.findViewById<MaterialButton>(R.id.btnTechnikDetailPhoto)
        val img = dv.findViewById<ImageView>(R.id.imgTechnikDetailIcon)
        val name = dv.findViewById<TextView>(R.id.txtTechnikDetailName)
        val cat = dv.findViewById<TextView>(R.id.txtTechnikDetailCategory)
        val custody = dv.findViewById<TextView>(R.id.txtTechnikDetailCustody)
        val standard = dv.findViewById<TextView>(R.id.txtTechnikDetailStandard)
        val invNo = dv.findViewById<TextView>(R.id.txtTechnikDetailInventory)
        val invDm = dv.findViewById<ImageView>(R.id.imgTechnikDetailDm)
        val serial = dv.findViewById<TextView>(R.id.txtTechnikDetailSerial)
        val purchase = dv.findViewById<TextView>(R.id.txtTechnikDetailPurchase)
        val age = dv.findViewById<TextView>(R.id.txtTechnikDetailAge)
        val service = dv.findViewById<TextView>(R.id.txtTechnikDetailService)
        val accessories = dv.findViewById<TextView>(R.id.txtTechnikDetailAccessories)
        val notes = dv.findViewById<TextView>(R.id.txtTechnikDetailNotes)
        val lastUsage = dv.findViewById<TextView>(R.id.txtTechnikDetailUsage)

        val canManage = FolderPrefs.inventoryCanManage(this)
        // bindInventoryDetailPhoto sets clickability from the resolved absolute URL. The next line
        // then sets it again from the raw item.photoUrl, so the later value is the one that holds
        // until the download callback changes it.
        bindInventoryDetailPhoto(imgPhoto, photoEmpty, item.photoUrl)
        imgPhoto.isClickable = !item.photoUrl.isNullOrBlank()
        imgPhoto.contentDescription = getString(R.string.inventar_photo_enlarge)
        imgPhoto.setOnClickListener {
            // The tag holds the absolute URL only after bindInventoryDetailPhoto got a non-blank
            // URL. Without it the tap does nothing, so the full-screen dialog never receives a
            // relative or empty path.
            val url = imgPhoto.tag as? String ?: return@setOnClickListener
            if (url.isBlank()) return@setOnClickListener
            showInventoryPhotoFullscreen(url, item.name)
        }
        btnPhoto.text = if (item.photoUrl.isNullOrBlank()) {
            getString(R.string.inventar_photo_add)
        } else {
            getString(R.string.inventar_photo_change)
        }
        btnPhoto.visibility = if (canManage) View.VISIBLE else View.GONE
        btnPhoto.setOnClickListener { openInventoryPhotoCapture(item) }
        bindTechnikIcon(img, item.category, item.name, item.iconUrl)
        name.text = item.name.ifBlank { getString(R.string.nav_technik) }
        // A blank or whitespace-only category name falls through to technikCategoryLabel; for
        // example, "  " trims to "", and ifEmpty turns that into null.
        cat.text = item.inventoryCategoryName?.trim()?.ifEmpty { null } ?: technikCategoryLabel(item.category)
        // mutate() gives this view its own copy of the drawable, so recoloring the chip does not
        // change other views that share the same background resource.
        val bg = cat.background?.mutate()
        if (bg is GradientDrawable) {
            bg.setColor(technikCategoryColor(item.category))
        } else {
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // A corner radius far larger than the chip's height rounds both ends fully, giving
                // a pill shape.
                cornerRadius = 999f
                setColor(technikCategoryColor(item.category))
            }
            cat.background = drawable
        }

        // A missing or blank custody label is shown as the literal "Lager", and isStored below
        // compares against that same literal.
        val custodyText = item.custodyLabel?.trim()?.ifBlank { null } ?: "Lager"
        custody.visibility = View.VISIBLE
        custody.text = getString(R.string.inventar_custody, custodyText)

        val standardText = item.standardLabel?.trim()?.ifBlank { null }
        if (standardText != null) {
            standard.visibility = View.VISIBLE
            standard.text = getString(R.string.inventar_standard, standardText)
        } else {
            standard.visibility = View.VISIBLE
            standard.text = getString(R.string.inventar_standard_none)
        }

        // invText is always non-null (empty when there is no number). It drives the data-matrix
        // image, the print button and the text passed to the actions sheet.
        val invText = item.inventoryNumber?.trim().orEmpty()
        invNo.text = invText.ifBlank { "—" }
        if (invText.isNotEmpty()) {
            // The code is encoded at 256 pixels. A null result hides the image instead of showing
            // an empty frame.
            val matrix = InventoryQrHelper.encodeBitmap(invText, 256)
            if (matrix != null) {
                invDm.visibility = View.VISIBLE
                invDm.setImageBitmap(matrix)
            } else {
                invDm.visibility = View.GONE
            }
        } else {
            invDm.visibility = View.GONE
        }
        serial.text = getString(R.string.technik_serial, item.serialNumber?.takeIf { it.isNotBlank() } ?: "—")
        purchase.text = getString(R.string.technik_purchase, item.purchaseDate?.let { formatDeDateFull(it) } ?: "—")
        age.text = getString(R.string.technik_age, item.purchaseDate?.let { formatEquipmentAge(it) } ?: "—")
        val lastService = item.lastServiceDate?.let { formatDeDateFull(it) } ?: "—"
        // The two formatted strings are joined directly, so any separator must come from the
        // resources themselves. For example, with no service date the first part gets "—" and the
        // second part still shows serviceIntervalMonths.
        service.text = getString(R.string.technik_service, lastService) +
            getString(R.string.technik_service_interval, item.serviceIntervalMonths)

        if (item.accessories.isNotEmpty()) {
            accessories.visibility = View.VISIBLE
            // Each accessory becomes one line. For example, serial "A1" and a blank inventory
            // number give meta = ["S/N A1"], so the line is technik_acc_line(name) followed by
            // technik_acc_meta("S/N A1"). With neither value, no meta text is added.
            val block = item.accessories.joinToString("\n") { acc ->
                val meta = buildList {
                    acc.serial?.takeIf { it.isNotBlank() }?.let { add("S/N $it") }
                    acc.inventoryNumber?.takeIf { it.isNotBlank() }?.let { add("Inv. $it") }
                }
                val metaText = if (meta.isEmpty()) "" else getString(R.string.technik_acc_meta, meta.joinToString(" · "))
                getString(R.string.technik_acc_line, acc.name) + metaText
            }
            accessories.text = getString(R.string.technik_accessories, block)
        } else {
            accessories.visibility = View.GONE
        }

        if (!item.notes.isNullOrBlank()) {
            notes.visibility = View.VISIBLE
            notes.text = getString(R.string.technik_notes, item.notes)
        } else {
            notes.visibility = View.GONE
        }

        // Date and employee are each optional. With both present, the result is "<date> ·
        // <employee>", and with neither present the row is hidden.
        val usageBits = mutableListOf<String>()
        item.lastUsageDate?.let { usageBits.add(formatDeDateFull(it)) }
        item.lastUsageEmployee?.let { usageBits.add(it) }
        if (usageBits.isNotEmpty()) {
            lastUsage.visibility = View.VISIBLE
            lastUsage.text = getString(R.string.technik_usage, usageBits.joinToString(" · "))
        } else {
            lastUsage.visibility = View.GONE
        }

        // The item counts as in storage if custodyLocation is blank or "storage", or if the
        // displayed label is "Lager". For example, custodyLocation "vehicle" with a blank label
        // still counts as stored, so the return button stays hidden.
        val isStored = item.custodyLocation.isNullOrBlank() || item.custodyLocation == "storage" ||
            custodyText.equals("Lager", ignoreCase = true)
        val btnAssign = dv.findViewById<MaterialButton>(R.id.btnTechnikQuickAssign)
        val btnReturn = dv.findViewById<MaterialButton>(R.id.btnTechnikQuickReturn)
        val btnPrint = dv.findViewById<MaterialButton>(R.id.btnTechnikQuickPrint)
        val btnQuickPhoto = dv.findViewById<MaterialButton>(R.id.btnTechnikQuickPhoto)
        val btnMore = dv.findViewById<MaterialButton>(R.id.btnTechnikQuickMore)
        btnAssign.visibility = if (canManage) View.VISIBLE else View.GONE
        btnReturn.visibility = if (canManage && !isStored) View.VISIBLE else View.GONE
        btnPrint.visibility = if (invText.isNotEmpty()) View.VISIBLE else View.GONE
        btnQuickPhoto.visibility = if (canManage) View.VISIBLE else View.GONE
        btnQuickPhoto.text = if (item.photoUrl.isNullOrBlank()) {
            getString(R.string.inventar_photo_add)
        } else {
            getString(R.string.inventar_photo_change)
        }
        btnAssign.setOnClickListener { assignInventoryTarget(item) }
        btnReturn.setOnClickListener { returnInventoryToStorage(item) }
        btnPrint.setOnClickListener {
            printInventoryLabelSmart(invText, item.name)
        }
        btnQuickPhoto.setOnClickListener { openInventoryPhotoCapture(item) }
        // The overflow sheet gets the same invText and canManage values, so its options follow the
        // same rules as the quick buttons.
        btnMore.setOnClickListener { showInventoryActionsSheet(item, invText, canManage) }

        val b = AlertDialog.Builder(this).setView(dv)
        val title = item.name.ifBlank { getString(R.string.nav_technik) }
        b.setTitle(title).setNegativeButton(R.string.technik_close, null).create().show()
    }

    /**
     * Resolves photoUrl against the configured API base URL and shows either the image or the
     * empty placeholder. The resolved URL is written to image.tag before the download starts. The
     * download thread uses 8-second connect and read timeouts. Any exception, such as a network
     * error or a malformed URL, switches the view to the empty state.
     */
    private fun bindInventoryDetailPhoto(image: ImageView, empty: View, photoUrl: String?) {
        val url = NetDateApiClient.absoluteMediaUrl(FolderPrefs.getApiBaseUrl(this), photoUrl)
        if (url.isNullOrBlank()) {
            image.visibility = View.GONE
            image.setImageDrawable(null)
            image.isClickable = false
            empty.visibility = View.VISIBLE
            return
        }
        empty.visibility = View.GONE
        image.visibility = View.VISIBLE
        image.isClickable = true
        image.tag = url
        // A placeholder icon stays visible while the download runs and also remains if decoding
        // returns null.
        image.setImageResource(R.drawable.ic_technik_other)
        Thread {
            var bitmap: Bitmap? = null
            val ok = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.instanceFollowRedirects = true
                connection.inputStream.use { stream ->
                    bitmap = BitmapFactory.decodeStream(stream)
                }
                connection.disconnect()
                true
            } catch (_: Exception) {
                false
            }
            runOnUiThread {
                // If the view was bound to a different URL while this thread ran, the result is
                // dropped, so an older download cannot overwrite a newer photo.
                if (image.tag != url) return@runOnUiThread
                // ok only means no exception was thrown. A stream that BitmapFactory cannot decode
                // leaves bitmap null, and the placeholder stays in place rather than the empty
                // state being shown.
                if (ok) {
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap)
                    }
                } else {
                    image.visibility = View.GONE
                    image.isClickable = false
                    empty.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    /**
     * Shows a tap-to-dismiss dialog that fills the window and fetches the image itself instead of
     * reusing the detail view's bitmap. A blank or null title falls back to inventar_photo_title.
     */
    private fun showInventoryPhotoFullscreen(absoluteUrl: String, title: String?) {
        val container = FrameLayout(this).apply {
            // This is a high-alpha black ARGB color, so the photo sits on a dark backdrop; padding
            // is given in raw pixels.
            setBackgroundColor(0xF2000000.toInt())
            setPadding(24, 48, 24, 48)
        }
        val image = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = getString(R.string.inventar_photo_enlarge)
            setImageResource(R.drawable.ic_technik_other)
        }
        container.addView(image)
        val dialog = AlertDialog.Builder(this)
            .setTitle(title?.ifBlank { null } ?: getString(R.string.inventar_photo_title))
            .setView(container)
            .setNegativeButton(R.string.technik_close, null)
            .create()
        image.setOnClickListener { dialog.dismiss() }
        container.setOnClickListener { dialog.dismiss() }
        dialog.show()
        // setLayout is called after show(), when the dialog's window is set up; this stretches the
        // dialog to full screen.
        dialog.window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        )
        Thread {
            var bitmap: Bitmap? = null
            val ok = try {
                val connection = URL(absoluteUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.instanceFollowRedirects = true
                connection.inputStream.use { stream ->
                    bitmap = BitmapFactory.decodeStream(stream)
                }
                connection.disconnect()
                true
            } catch (_: Exception) {
                false
            }
            runOnUiThread {
                // If the user has already closed the dialog, the downloaded bitmap is discarded
                // instead of being set on a view that is no longer shown.
                if (!dialog.isShowing) return@runOnUiThread
                if (ok && bitmap != null) {
                    image.setImageBitmap(bitmap)
                } else {
                    image.setImageResource(R.drawable.ic_technik_other)
                }
            }
        }.start()
    }

}
