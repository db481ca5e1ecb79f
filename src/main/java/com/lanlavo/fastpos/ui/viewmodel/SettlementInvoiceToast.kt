/*
 * Shows a short toast whose fixed Bulgarian text is chosen by invoiceOnlyOnFu.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.widget.Toast

private fun android.content.Context.SettlementInvoiceToast(invoiceOnlyOnFu: Boolean) {
    // True picks the invoice-only text; false picks the text for a fiscal receipt plus invoice.
    Toast.makeText(
        this,
        if (invoiceOnlyOnFu) {
            "Фактура от ФУ…"
        } else {
            "Фискален бон + фактура…"
        },
        Toast.LENGTH_SHORT,
    ).show()
}
