/*
 * Turns a failed invoice HTTP response into one line, the status code followed by the given error
 * text, and passes it to onError.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.CreateInvoiceResponseDTO

import retrofit2.Response

class InvoiceHttpErrorNotice(
    private val onError: (String) -> Unit,
    private val resp: Response<CreateInvoiceResponseDTO>,
    private val err: String
) {
    fun report() {
        onError("Фактура: ${resp.code()} $err")
    }
}
