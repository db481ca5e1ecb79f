/*
 * Waits briefly and then selects the whole quantity text, but only when the quantity field has
 * focus at the moment of the call.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.delay

// Selects the whole quantity text shortly after the field gains focus
internal suspend fun selectAllQtyTextAfterFocus(
    qtyHasFocus: MutableState<Boolean>,
    qtyText: MutableState<TextFieldValue>,
) {
    if (!rowEditQtyHasFocus(qtyHasFocus)) {
        return
    }
    // Focus is checked only before this 80 ms wait and is not checked again after it.
    delay(80)
    // The text is read again after the wait, and the selection spans its full length, so "12.5"
    // gives TextRange(0, 4).
    setRowEditQtyText(qtyText, rowEditQtyText(qtyText).copy(selection = TextRange(0, rowEditQtyText(qtyText).text.length)))
}
