/*
 * Runnable that ends a reprint by passing an empty string to onFinished.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal class ReprintOrderReceiptEmpty(
    private val onFinished: (String) -> Unit,
) : Runnable {
    override fun run() {
        onFinished("")
    }
}
