/*
 * Reports the same fixed message through onError on every call, reading no view-model state.
 */
package com.lanlavo.fastpos.ui.viewmodel

suspend fun OrdersViewModel.reportMissingSaleData(onError: (String) -> Unit) {
    onError("Липсва данни за продажбата.")
}
