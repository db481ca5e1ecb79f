/*
 * Runnable that passes an invoice number it already holds to the success callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal class ReceiveDeliveryInvoiceSuccessNumber(
    private val onSuccess: (String) -> Unit,
    private val invNo: String,
) : Runnable {
    override fun run() {
        onSuccess(invNo)
    }
}
