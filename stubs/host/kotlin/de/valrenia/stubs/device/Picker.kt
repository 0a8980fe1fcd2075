/*
 * STAND-IN for the device's document picker (the system's DocumentsUI behind ACTION_OPEN_DOCUMENT_TREE,
 * ACTION_OPEN_DOCUMENT, ACTION_GET_CONTENT), which Robolectric lacks: Robolectric only records the intent an
 * activity starts for a result. answer() plays the user picking: it takes the activity's pending picker request and
 * hands back the given Uri(s) as the picker does (tree Uri with read/write/persistable grant; one Uri as data; several
 * as ClipData), so the app's ActivityResult launcher (OpenDocumentTree, OpenDocument, GetContent,
 * OpenMultipleDocuments) receives them. Uris usually come from FolderDocumentsProvider.install()/documentUri().
 */
package de.valrenia.stubs.device

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

object Picker {
    val PICKER_ACTIONS = setOf(Intent.ACTION_OPEN_DOCUMENT_TREE, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT)

    /**
     * The activity's pending picker request (the oldest one started for a result with a picker action), removed from
     * the activity's record; requests started for a result before it that are no picker are dropped. Null if none.
     */
    fun takeRequest(activity: Activity): ShadowActivity.IntentForResult? {
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(activity)
        while (true) {
            val next = shadow.nextStartedActivityForResult ?: return null
            if (isPicker(next.intent)) return next
        }
    }

    /** True for the intents the folder/document picker answers (also when wrapped in a chooser). */
    fun isPicker(intent: Intent?): Boolean = intent != null &&
        (intent.action in PICKER_ACTIONS ||
            (intent.action == Intent.ACTION_CHOOSER && isPicker(intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))))

    /**
     * The user picks [uris] in the pending picker of [activity]; returns the request that was answered.
     * Fails if the activity started no picker.
     */
    fun answer(activity: Activity, vararg uris: Uri): Intent {
        require(uris.isNotEmpty()) { "no Uri to pick; use cancel()" }
        val req = takeRequest(activity) ?: error("${activity.javaClass.simpleName} started no picker (OpenDocumentTree/OpenDocument/GetContent)")
        val request = unwrap(req.intent)
        val flags = if (request.action == Intent.ACTION_OPEN_DOCUMENT_TREE) FolderDocumentsProvider.TREE_GRANT_FLAGS
        else Intent.FLAG_GRANT_READ_URI_PERMISSION or (if (request.action == Intent.ACTION_OPEN_DOCUMENT)
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION else 0)
        val data = Intent().addFlags(flags)
        if (uris.size == 1) data.data = uris[0]
        if (uris.size > 1 || request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            val clip = ClipData.newRawUri("", uris[0])
            uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            data.clipData = clip
        }
        activity.packageName.let { pkg -> uris.forEach { activity.grantUriPermission(pkg, it, flags) } }
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, data)
        shadowOf(Looper.getMainLooper()).idle()
        return request
    }

    /** The user leaves the pending picker without picking (RESULT_CANCELED); returns the request. */
    fun cancel(activity: Activity): Intent {
        val req = takeRequest(activity) ?: error("${activity.javaClass.simpleName} started no picker")
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        return unwrap(req.intent)
    }

    private fun unwrap(intent: Intent): Intent =
        if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else intent
}
