/*
 * A saved document's hand-over to its payment, with operation type 2 by default.
 */
package com.lanlavo.fastpos.ui.viewmodel

data class PendingSettlementAfterSale(
    val partnerId: Int,
    val documentNumber: Int,
    val amountStr: String,
    val operationType: Int = 2,
    val posMode: Boolean = false
)
