/*
 * Shows a modal dialog that lists label/value pairs, one inflated row per pair, or a single muted
 * placeholder text when the list is empty. Each row is styled by its label. A label equal to
 * "Hinweis" in any case becomes a highlighted box. Labels that ContactFieldHelper classifies as
 * phone or email keys get one tappable link per split value. Every other label shows its value as
 * plain text. Links start the dialer or a mail app through intents and show a short toast if
 * starting fails, and blank values appear as a dash.
 */
package de.valrenia.montageablage

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

object ZusatzdatenDialog {

    /**
     * All rows are added to the inflated container before the dialog is built, so the dialog
     * receives a fully populated view; the OK button has no listener and only closes the dialog.
     */
    fun show(activity: AppCompatActivity, title: String, lines: List<Pair<String, String>>) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_zusatzdaten, null)
        val container = view.findViewById<LinearLayout>(R.id.zusatzdatenContainer)
        if (lines.isEmpty()) {
            container.addView(emptyView(activity))
        } else {
            lines.forEach { (label, value) ->
                container.addView(buildRow(activity, label, value))
            }
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        dialog.show()
        // The window is sized after show(): full parent width and 72% of the screen height in
        // pixels, so a 2000 px tall screen gives a 1440 px dialog.
        val h = (activity.resources.displayMetrics.heightPixels * 0.72f).toInt()
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            h
        )
    }

    private fun emptyView(activity: AppCompatActivity): TextView {
        return TextView(activity).apply {
            text = activity.getString(R.string.zusatzdaten_empty)
            setTextColor(ContextCompat.getColor(context, R.color.nd_muted))
            textSize = 15f
        }
    }

    private fun buildRow(activity: AppCompatActivity, label: String, value: String): View {
        // The hint check runs before the phone and email checks, so a "Hinweis" row never becomes
        // a link row, whatever ContactFieldHelper would say about the label.
        val isHint = label.equals("Hinweis", ignoreCase = true)
        val row = LayoutInflater.from(activity).inflate(R.layout.item_zusatzdaten_row, null)
        val txtLabel = row.findViewById<TextView>(R.id.txtZusatzLabel)
        txtLabel.text = label
        val txtValue = row.findViewById<TextView>(R.id.txtZusatzValue)
        val phoneLinks = row.findViewById<LinearLayout>(R.id.zusatzPhoneLinks)
        val emailLinks = row.findViewById<LinearLayout>(R.id.zusatzEmailLinks)

        if (isHint) {
            val pad = activity.dp(12)
            // New layout params replace whatever the inflater set (the row is inflated with no
            // parent), giving the hint box full width and a 14 dp gap below it.
            row.setBackgroundResource(R.drawable.bg_zusatz_hinweis)
            row.setPadding(pad, pad, pad, pad)
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.bottomMargin = activity.dp(14)
            row.layoutParams = params
            txtLabel.setTextColor(ContextCompat.getColor(activity, R.color.nd_warn))
            txtLabel.textSize = 14f
            txtValue.setTextColor(ContextCompat.getColor(activity, R.color.nd_text))
            txtValue.textSize = 17f
            txtValue.setTypeface(txtValue.typeface, Typeface.BOLD)
            txtValue.text = value.ifBlank { "–" }
            // Returning here skips the link containers, which keep their layout-defined state.
            return row
        }

        // The plain value view is hidden and each part from splitMultiValue gets its own link
        // view, so "a, b" style values can produce several numbers.
        if (ContactFieldHelper.isPhoneKey(label)) {
            txtValue.visibility = View.GONE
            phoneLinks.visibility = View.VISIBLE
            ContactFieldHelper.splitMultiValue(value).forEach { number ->
                phoneLinks.addView(phoneLinkView(activity, number))
            }
            // If splitting yields nothing, the plain value view comes back, showing a dash when
            // the value is blank.
            if (phoneLinks.childCount == 0) {
                txtValue.visibility = View.VISIBLE
                txtValue.text = value.ifBlank { "–" }
            }
        } else if (ContactFieldHelper.isEmailKey(label)) {
            txtValue.visibility = View.GONE
            emailLinks.visibility = View.VISIBLE
            // Same flow as the phone branch, using the email container.
            ContactFieldHelper.splitMultiValue(value).forEach { mail ->
                emailLinks.addView(emailLinkView(activity, mail))
            }
            if (emailLinks.childCount == 0) {
                txtValue.visibility = View.VISIBLE
                txtValue.text = value.ifBlank { "–" }
            }
        } else {
            txtValue.text = value.ifBlank { "–" }
        }
        return row
    }

    private fun phoneLinkView(activity: AppCompatActivity, number: String): TextView {
        // When telUri returns null, the number is still shown and selectable, but it has no
        // underline and no click action.
        val telUri = ContactFieldHelper.telUri(number)
        return TextView(activity).apply {
            text = if (telUri != null) {
                SpannableString(number).also {
                    it.setSpan(UnderlineSpan(), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } else {
                number
            }
            setTextColor(ContextCompat.getColor(context, R.color.nd_accent))
            textSize = 15f
            setPadding(0, activity.dp(4), 0, activity.dp(4))
            setTextIsSelectable(true)
            // Only phone links carry the call icon; email links have no leading drawable.
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this, R.drawable.ic_call_small, 0, 0, 0)
            compoundDrawablePadding = activity.dp(8)
            if (telUri != null) {
                contentDescription = activity.getString(R.string.zusatzdaten_call_cd, number)
                setOnClickListener { dial(activity, telUri) }
            }
        }
    }

    private fun emailLinkView(activity: AppCompatActivity, email: String): TextView {
        // Like the phone case, a null mailto URI leaves the address as selectable plain
        // accent-coloured text with no click action.
        val mailto = ContactFieldHelper.mailtoUri(email)
        return TextView(activity).apply {
            text = if (mailto != null) {
                SpannableString(email).also {
                    it.setSpan(UnderlineSpan(), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } else {
                email
            }
            setTextColor(ContextCompat.getColor(context, R.color.nd_accent))
            textSize = 15f
            setPadding(0, activity.dp(4), 0, activity.dp(4))
            setTextIsSelectable(true)
            if (mailto != null) {
                contentDescription = activity.getString(R.string.zusatzdaten_email_cd, email)
                setOnClickListener { openMail(activity, mailto) }
            }
        }
    }

    private fun dial(activity: AppCompatActivity, telUri: String) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in and places no call; any
            // exception, such as no app handling the intent, ends in a toast.
            activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(telUri)))
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.zusatzdaten_call_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openMail(activity: AppCompatActivity, mailtoUri: String) {
        try {
            // ACTION_SENDTO with a mailto URI is meant for email apps; any exception thrown while
            // starting it shows the failure toast.
            activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUri)))
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.zusatzdaten_email_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero, so 12 dp at density 2.75 gives 33 px.
     */
    private fun AppCompatActivity.dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
