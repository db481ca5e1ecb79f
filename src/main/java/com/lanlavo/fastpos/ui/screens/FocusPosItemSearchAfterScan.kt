/*
 * Runs only on POS documents that have a built-in scanner and quick scan enabled, and only while
 * no item picker, partner dialog, options overlay or focus suspension is active.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Rövid késleltetés után visszafókuszálja a POS tételkeresőt, és elrejti a szoftverbillentyűzetet.
 */
internal suspend fun focusPosItemSearchAfterScan(
    isPosDoc: Boolean,
    hasBuiltinScanner: Boolean,
    quickScanEnabled: Boolean,
    keyboardController: SoftwareKeyboardController?,
    showItemPicker: MutableState<Boolean>,
    showPartnerDialog: MutableState<Boolean>,
    showDocumentOptionsOverlay: MutableState<Boolean>,
    posScanSuspendAutoFocus: MutableState<Boolean>,
    posItemSearchFocusRequester: FocusRequester
) {
    if (!isPosDoc || !hasBuiltinScanner || !quickScanEnabled) return
    if (showItemPicker.value || showPartnerDialog.value || showDocumentOptionsOverlay.value || posScanSuspendAutoFocus.value) return
    kotlinx.coroutines.delay(120L)
    // After the 120 ms wait, the picker and suspension flags are read again because they can
    // change during the delay; the dialog and overlay flags are not rechecked.
    if (showItemPicker.value || posScanSuspendAutoFocus.value) return
    // runCatching swallows any exception from requestFocus, so the keyboard is still hidden.
    runCatching { posItemSearchFocusRequester.requestFocus() }
    keyboardController?.hide()
}
