/*
 * Pairs a month offset with the title and subtitle shown for it.
 */
package com.lanlavo.fastpos.ui.screens

data class StornoSaleMonthChoice(
    val monthsAgo: Int,
    val title: String,
    val subtitle: String,
)
