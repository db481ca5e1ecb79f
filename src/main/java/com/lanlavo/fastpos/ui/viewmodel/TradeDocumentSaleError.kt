/*
 * Shows the throwable's message in a long toast, falling back to fixed text when the message is
 * null.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import android.widget.Toast

internal fun showTradeDocumentSaleError(ctx: Context, err: Throwable) {
    Toast.makeText(
        ctx,
        err.message ?: "Няма данни за търговски документ.",
        Toast.LENGTH_LONG
    ).show()
}
