/*
 * Waits for tap gestures on the element and, on a double tap, fills the paid-amount text with the
 * due amount to two decimals, except during on-account unpaid settlement.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.fillPaidTextOnTap(
    onAccountUnpaidSettlement: Boolean,
    dueAmount: Double,
    paidText: MutableState<String>
) {
    detectTapGestures(
        onDoubleTap = {
            if (!onAccountUnpaidSettlement) {
                // For example, 12.5 becomes "12.50". The default locale is used, so the decimal
                // separator may be a comma.
                paidText.value = "%.2f".format(dueAmount)
            }
        }
    )
}
