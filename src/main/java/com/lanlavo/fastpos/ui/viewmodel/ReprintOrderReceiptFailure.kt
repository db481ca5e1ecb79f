/*
 * Runnable that ends a reprint by forwarding the supplied error text to onFinished.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal class ReprintOrderReceiptFailure(
    private val onFinished: (String) -> Unit,
    private val err: String,
) : Runnable {
    override fun run() {
        onFinished(err)
    }
}
