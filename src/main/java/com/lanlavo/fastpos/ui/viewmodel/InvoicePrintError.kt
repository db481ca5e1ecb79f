/*
 * Logs the given error text as a warning under FastOrderPrint, then shows it after a fixed prefix
 * in a long toast.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.util.Log
import android.widget.Toast

internal fun showInvoicePrintError(invoiceErr: String, ctx: Context) {
    Log.w("FastOrderPrint", invoiceErr)
    Toast.makeText(ctx, "Грешка при печат на фактура: $invoiceErr", Toast.LENGTH_LONG).show()
}
