/*
 * Holds an invoice number range from start to end, plus a current number.
 */
package com.lanlavo.fiscal

data class FiscalInvoiceInterval(
    val start: Long,
    val end: Long,
    val current: Long,
)
