/*
 * Sends the exception's message to onError, or a fixed orders error text when the message is null.
 */
package com.lanlavo.fastpos.ui.viewmodel

class PartnerOrderErrorNotice(
    private val onError: (String) -> Unit,
    private val e: Exception
) {
    fun report() {
        onError(e.message ?: "Грешка при поръчки.")
    }
}
