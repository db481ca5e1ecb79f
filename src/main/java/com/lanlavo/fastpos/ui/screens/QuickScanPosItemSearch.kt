/*
 * Returns early for non-POS documents, when quick scan is off, when a dialog is open or auto-focus
 * is suspended, or when there is no built-in scanner. Otherwise it classifies the normalized
 * search text and submits it once the text stays unchanged.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * POS bizonylaton a beépített szkenner által a keresőbe írt számjegysort (8, 13 vagy 10–14 jegy)
 * rövid várakozás után, ha közben nem változott, tételbeolvasásként továbbítja.
 */
internal suspend fun quickScanPosItemSearch(
    isPosDoc: Boolean,
    quickScanEnabled: Boolean,
    hasBuiltinScanner: Boolean,
    revisionScanLatest: State<(String) -> Unit>,
    showItemPicker: MutableState<Boolean>,
    showPartnerDialog: MutableState<Boolean>,
    posScanSuspendAutoFocus: MutableState<Boolean>,
    posItemSearch: MutableState<String>
) {
    if (!isPosDoc || !quickScanEnabled || showItemPicker.value || showPartnerDialog.value || posScanSuspendAutoFocus.value) return
    if (!hasBuiltinScanner) return
    val s = normalizeScanInput(posItemSearch.value)
    // For example, 13 digits match the first branch and 8 digits the second, while 9 digits or any
    // non-digit character give false.
    val likelyScanDigits = when (s.length) {
        in 10..14 -> s.all { it.isDigit() }
        8, 13 -> s.all { it.isDigit() }
        else -> false
    }
    if (!likelyScanDigits) return
    kotlinx.coroutines.delay(280L)
    // If the normalized text changed during the wait, nothing is submitted.
    if (normalizeScanInput(posItemSearch.value) != s) return
    // The field is cleared first, and then the current callback is read from revisionScanLatest at
    // call time.
    posItemSearch.value = ""
    revisionScanLatest.value(s)
}
