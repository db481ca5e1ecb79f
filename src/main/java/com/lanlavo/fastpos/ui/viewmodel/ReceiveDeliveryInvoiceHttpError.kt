/*
 * Runnable that reports an HTTP error from a delivery-invoice receipt request to the error
 * callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.CreateDeliveryInvoiceReceiptResponseDTO

import retrofit2.Response

internal class ReceiveDeliveryInvoiceHttpError(
    private val onError: (String) -> Unit,
    private val resp: Response<CreateDeliveryInvoiceReceiptResponseDTO>,
    private val err: String,
) : Runnable {
    override fun run() {
        // The message joins a fixed prefix, the Retrofit response status code and the supplied
        // error text.
        onError("Доставна фактура: ${resp.code()} $err")
    }
}
