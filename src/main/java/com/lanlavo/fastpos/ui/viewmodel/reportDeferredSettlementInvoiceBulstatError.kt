/*
 * Relays the caller-supplied bulstatError text unchanged to onError, with no checks here.
 */
package com.lanlavo.fastpos.ui.viewmodel

suspend fun OrdersViewModel.reportDeferredSettlementInvoiceBulstatError(
    onError: (String) -> Unit,
    bulstatError: String,
) {
    onError(bulstatError)
}
