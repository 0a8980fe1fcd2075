/*
 * Watches the two-factor code field and submits the code once it reaches six characters, but only
 * while the dialog is still showing.
 */
package de.valrenia.montageablage

import android.text.Editable
import android.text.TextWatcher

import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputEditText

class Api2faCodeWatcher(private val edtCode: TextInputEditText, private val dialog: AlertDialog, private val activity: MainActivity, private val base: String, private val pendingToken: String, private val deviceName: String, private val username: String) : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * When MainActivity.showApi2faDialogDigitsOnly changes the text, the result is written back
     * with the cursor at the end. That setText fires this watcher again, so the early return
     * leaves submission to that second pass. The isShowing check stops a dismissed dialog from
     * submitting.
     */
    override fun afterTextChanged(s: Editable?) { val cur = s?.toString().orEmpty(); val digits = MainActivity.showApi2faDialogDigitsOnly(cur); if (cur != digits) { this.edtCode.setText(digits); this.edtCode.setSelection(digits.length); return }; if (digits.length == 6 && this.dialog.isShowing) { MainActivity.showApi2faDialogSubmitCode(this.edtCode, this.activity, this.base, this.pendingToken, this.deviceName, this.username, this.dialog) } } }
