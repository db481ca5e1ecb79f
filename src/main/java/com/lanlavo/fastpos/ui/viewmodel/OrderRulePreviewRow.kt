/*
 * One item's quantity, with its price and discount before (initial) and after (final).
 */
package com.lanlavo.fastpos.ui.viewmodel

data class OrderRulePreviewRow(
    val itemName: String,
    val quantity: Double,
    val initialPrice: Double,
    val finalPrice: Double,
    val initialDiscount: Double,
    val finalDiscount: Double
)
