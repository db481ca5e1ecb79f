/*
 * Runnable that reports a failed delivery-invoice receipt: it passes the exception message, or a
 * fixed fallback text when there is none.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal class ReceiveDeliveryInvoiceFailure(
    private val onError: (String) -> Unit,
    private val e: Exception,
) : Runnable {
    override fun run() {
        onError(e.message ?: "Грешка при получаване на фактура.")
    }
}
