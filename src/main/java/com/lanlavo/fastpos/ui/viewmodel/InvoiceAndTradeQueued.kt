/*
 * Shows a short toast with fixed text on the given context; nothing is printed or logged here.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal fun showInvoiceAndTradeQueued(ctx: Context) {
    Toast.makeText(
        ctx,
        "Принтиране фактура + търговски документ…",
        Toast.LENGTH_SHORT
    ).show()
}
