/*
 * Values that prefill invoicing with partner, operation type and document, plus where to navigate
 * after success.
 */
package com.lanlavo.fastpos.ui.viewmodel

data class InvoicingPrefill(
    val partnerId: Int,
    val operationType: Int,
    val documentNumber: Int,
    val returnToReportsOnSuccess: Boolean = false,
    val returnToNewSaleAfterSuccess: Boolean = false,
    /** Предварително избран начин на плащане. */
    val settlementPaymentType: Int? = null
)
