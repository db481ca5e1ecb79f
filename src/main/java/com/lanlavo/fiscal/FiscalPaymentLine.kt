/*
 * Pairs a payment kind with the amount paid by it.
 */
package com.lanlavo.fiscal

import java.math.BigDecimal

data class FiscalPaymentLine(
    val kind: FiscalPaymentKind,
    val amount: BigDecimal
)
