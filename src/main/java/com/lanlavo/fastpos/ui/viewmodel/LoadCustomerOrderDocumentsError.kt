/*
 * Forwards the exception message to onError, or fixed fallback text when absent.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal fun reportCustomerOrderError(
    onError: (String) -> Unit,
    e: Exception
) {
    onError(e.message ?: "Грешка при поръчки.")
}
