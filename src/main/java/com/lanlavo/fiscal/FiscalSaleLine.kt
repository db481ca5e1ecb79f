/*
 * Holds one sale item for a fiscal receipt, with BigDecimal price, quantity and optional
 * discounts.
 */
package com.lanlavo.fiscal

import java.math.BigDecimal

/**
 * Both discount fields default to null when the caller omits them.
 */
data class FiscalSaleLine(
    val name: String,
    val unitPrice: BigDecimal,
    val quantity: BigDecimal,
    val vatGroup: String,
    val discountPercent: BigDecimal? = null,
    val discountAmount: BigDecimal? = null,
)
