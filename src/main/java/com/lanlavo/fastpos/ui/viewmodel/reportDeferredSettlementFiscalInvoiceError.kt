/*
 * Passes the exception's message to onError, or a fixed fallback text when the message is null.
 */
package com.lanlavo.fastpos.ui.viewmodel

suspend fun OrdersViewModel.reportDeferredSettlementFiscalInvoiceError(
    e: Exception,
    onError: (String) -> Unit,
) {
    onError(e.message ?: "Грешка при фискален бон + фактура.")
}
