/*
 * Runnable that reports a successful delivery-invoice receipt.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.CreateDeliveryInvoiceReceiptRequestDTO

internal class ReceiveDeliveryInvoiceRequestSuccess(
    private val onSuccess: (String) -> Unit,
    private val request: CreateDeliveryInvoiceReceiptRequestDTO,
) : Runnable {
    override fun run() {
        // The number comes from the original request, not from the server reply.
        onSuccess(request.invoiceNumber)
    }
}
