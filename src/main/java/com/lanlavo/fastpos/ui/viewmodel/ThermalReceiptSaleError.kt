/*
 * Shows a failed Result's exception message in a long toast, or fixed fallback text when there is
 * none.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal fun showThermalReceiptSaleError(ctx: Context, result: Result<Any?>) {
    val msg = result.exceptionOrNull()?.message ?: "Грешка при печат."
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
}
