/*
 * Holds invoice buyer details; only name and bulstat lack defaults.
 */
package com.lanlavo.fiscal

data class FiscalInvoiceBuyer(
    val buyerName: String,
    val bulstat: String,
    val vatNumber: String = "",
    val addressLine1: String = "",
    val addressLine2: String = "",
    val mol: String = "",
)
