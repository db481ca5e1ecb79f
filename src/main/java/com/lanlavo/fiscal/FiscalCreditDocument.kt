/*
 * Carries a credit document: sale lines, payments, operator credentials, till number and an
 * optional reference note.
 */
package com.lanlavo.fiscal

data class FiscalCreditDocument(
    val lines: List<FiscalSaleLine>,
    val payments: List<FiscalPaymentLine>,
    val operatorNumber: String,
    val operatorPassword: String,
    val tillNumber: String,
    val referenceNote: String = ""
)
