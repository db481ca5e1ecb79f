/*
 * Each option pairs a settlement payment direction filter with a lowercase apiValue string.
 */
package com.lanlavo.fastpos.ui.viewmodel

enum class SettlementPaymentDirectionFilter(val apiValue: String) {
    ALL("all"),
    INCOME("income"),
    EXPENSE("expense")
}
