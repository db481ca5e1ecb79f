/*
 * Sends the exception message to onError, falling back to a fixed text when it is null.
 */
package com.lanlavo.fastpos.ui.viewmodel

suspend fun OrdersViewModel.reportDeferredSettlementInvoiceError(
    e: Exception,
    onError: (String) -> Unit,
) {
    onError(e.message ?: "Грешка при фактуриране.")
}
