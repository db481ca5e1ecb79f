/*
 * Runnable that ends a reprint by passing a fixed message to onFinished.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal class ReprintOrderReceiptDone(
    private val onFinished: (String) -> Unit,
) : Runnable {
    override fun run() {
        onFinished("Няма редове за печат.")
    }
}
