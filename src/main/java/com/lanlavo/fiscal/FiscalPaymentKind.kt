/*
 * Brand-neutral payment kinds that the resolver maps to each printer's codes.
 */
package com.lanlavo.fiscal

enum class FiscalPaymentKind {
    CASH,
    CREDIT_CARD,
    DEBIT_CARD,
    BANK,
    VOUCHER,
    ON_CREDIT
}
