/*
 * Names the two phases of picking a storno sale: month and sale list.
 */
package com.lanlavo.fastpos.ui.screens

internal enum class StornoSalePickPhase {
    CHOOSE_MONTH,
    SALE_LIST,
}
