/*
 * Writes a non-null quantity lock reason as the lot selection error; null changes nothing.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState

internal fun applyQuantityLockReason(
    quantityLockReason: String?,
    lotSelectionErrorState: MutableState<String?>
) {
    quantityLockReason?.let { writeLotSelectionError(lotSelectionErrorState,it) }
}
