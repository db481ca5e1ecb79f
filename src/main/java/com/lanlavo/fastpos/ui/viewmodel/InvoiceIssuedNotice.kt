/*
 * Passes the issued invoice number unchanged to the onSuccess callback when report runs.
 */
package com.lanlavo.fastpos.ui.viewmodel

class InvoiceIssuedNotice(
    private val onSuccess: (String) -> Unit,
    private val invoiceNo: String
) {
    fun report() {
        onSuccess(invoiceNo)
    }
}
