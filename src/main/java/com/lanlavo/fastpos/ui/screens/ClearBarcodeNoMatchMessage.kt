/*
 * Clears a displayed no-match barcode message after 2.4 seconds, and does nothing when none is
 * set.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun clearBarcodeNoMatchMessage(barcodeNoMatchMessage: MutableState<String?>) {
    if (barcodeNoMatchMessage.value != null) {
        kotlinx.coroutines.delay(2400L)
        barcodeNoMatchMessage.value = null
    }
}
