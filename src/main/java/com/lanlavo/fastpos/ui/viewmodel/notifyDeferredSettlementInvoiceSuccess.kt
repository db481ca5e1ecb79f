/*
 * Forwards deferred-settlement invoice success directly to the caller's onSuccess callback, doing
 * nothing else.
 */
package com.lanlavo.fastpos.ui.viewmodel

suspend fun OrdersViewModel.notifyDeferredSettlementInvoiceSuccess(onSuccess: () -> Unit) {
    onSuccess()
}
