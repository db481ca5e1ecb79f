/*
 * Shows a long toast with the throwable's message, or a fixed Bulgarian no-receipt-lines text when
 * the message is null.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.widget.Toast

fun showFiscalReceiptError(ctx: Context, err: Throwable) {
    Toast.makeText(
        ctx,
        err.message ?: "Няма редове за фискален бон.",
        Toast.LENGTH_LONG
    ).show()
}
