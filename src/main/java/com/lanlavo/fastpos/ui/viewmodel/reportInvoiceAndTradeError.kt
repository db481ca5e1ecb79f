/*
 * Reports the exception through onError, substituting a fixed message when e.message is null.
 */
package com.lanlavo.fastpos.ui.viewmodel

suspend fun OrdersViewModel.reportInvoiceAndTradeError(
    e: Exception,
    onError: (String) -> Unit,
) {
    onError(e.message ?: "Грешка при фактура + търговски документ.")
}
