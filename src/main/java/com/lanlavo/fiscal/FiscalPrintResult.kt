/*
 * Holds the identifiers, counter, date and message returned after a fiscal print, all optional.
 */
package com.lanlavo.fiscal

data class FiscalPrintResult(
    val receiptNumber: String? = null,
    val fiscalReceiptNumber: String? = null,
    val fiscalDocumentNumber: String? = null,
    val unp: String? = null,
    val unpCounter: Long? = null,
    val ecrId: String? = null,
    val receiptDate: String? = null,
    val message: String? = null
)
