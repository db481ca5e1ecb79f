package com.lanlavo.fastpos.ui.components

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Treats a line break in the field as the end of a scan: the field is cleared and the
 * text without trailing line breaks is submitted; otherwise the text is passed on as typed.
 */
class ScannerTextWatcher(
    private val field: EditText,
    private val onSubmit: (String) -> Unit,
    private val onValueChange: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val rawText = s?.toString().orEmpty()
        // Either line-break character marks the end of a scan, so CR, LF and CRLF terminators all
        // submit.
        if ('\n' in rawText || '\r' in rawText) {
            val scanned = rawText.trimEnd('\r', '\n')
            // setText re-enters afterTextChanged with empty text, which reaches onValueChange with
            // "".
            field.setText("")
            // A bare line break clears the field without submitting.
            if (scanned.isNotEmpty()) onSubmit(scanned)
        } else {
            onValueChange(rawText)
        }
    }
}
