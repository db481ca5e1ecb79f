/*
 * Holds one document's operation type, number, open amount and optional date.
 */
package com.lanlavo.fastpos.ui.screens

internal data class OpenDebtDoc(
    val operationType: Int,
    val documentNumber: Int,
    val openAmount: Double,
    val date: String?
)
