/*
 * Moves focus back to the quantity field. In the revision weight-count mode it only hides the soft
 * keyboard; otherwise it forces focus off, waits, then requests focus on the given field.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.delay

// --- задержка, затем фокус на поле.
internal suspend fun focusRequestAfterDelay(
    keyboardController: SoftwareKeyboardController?,
    focusManager: androidx.compose.ui.focus.FocusManager,
    focusRequester: FocusRequester,
    showRevisionWeightCount: MutableState<Boolean>,
) {
    if (showRevisionWeightCount.value) {
        keyboardController?.hide()
        return
    }
    focusManager.clearFocus(force = true)
    // The request is made after this pause, so it comes after the forced clear.
    delay(120)
    focusRequester.requestFocus()
}
