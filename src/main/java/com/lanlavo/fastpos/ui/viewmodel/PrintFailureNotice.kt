/*
 * Tells onError that the invoice was issued but printing failed, joining the display form of the
 * invoice number with a user-facing message built from the error.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fiscal.FiscalErrorMessages
import com.lanlavo.fiscal.FiscalInvoiceNumberParser

class PrintFailureNotice(
    private val onError: (String) -> Unit,
    private val invoiceNo: String,
    private val err: Throwable
) {
    fun report() {
        onError("Фактура № ${FiscalInvoiceNumberParser.display(invoiceNo)} е издадена, но печатът не успя: ${FiscalErrorMessages.userMessage(err)}")
    }
}
