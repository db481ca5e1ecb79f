package com.lanlavo.fiscal

/** Фактура от продажба. */
data class FiscalInvoiceDocument(
    val sale: FiscalSaleDocument,
    val buyerBulstat: String,
    val buyerName: String,
    val buyerAddress: String = "",
    val receiverName: String = "",
    val sellerName: String = "",
)
