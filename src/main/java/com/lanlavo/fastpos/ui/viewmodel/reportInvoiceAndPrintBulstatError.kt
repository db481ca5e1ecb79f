/*
 * Passes the caller-supplied bulstatError string as-is to the onError callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

suspend fun OrdersViewModel.reportInvoiceAndPrintBulstatError(
    onError: (String) -> Unit,
    bulstatError: String,
) {
    onError(bulstatError)
}
