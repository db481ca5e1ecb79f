/*
 * Each option pairs a settlement payment method filter with a lowercase apiValue string.
 */
package com.lanlavo.fastpos.ui.viewmodel

enum class SettlementPaymentMethodFilter(val apiValue: String) {
    ALL("all"),
    CASH("cash"),
    CARD("card")
}
