/*
 * Reports invoice-and-trade success by invoking the caller's onSuccess callback once.
 */
package com.lanlavo.fastpos.ui.viewmodel

suspend fun OrdersViewModel.notifyInvoiceAndTradeSuccess(onSuccess: () -> Unit) {
    onSuccess()
}
