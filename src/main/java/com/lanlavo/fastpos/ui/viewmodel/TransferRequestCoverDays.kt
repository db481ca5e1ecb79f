/*
 * Defines the two fixed coverage periods, each pairing a day count with its display label.
 */
package com.lanlavo.fastpos.ui.viewmodel

enum class TransferRequestCoverDays(val days: Int, val label: String) {
    THREE(3, "3 дни покритие"),
    SEVEN(7, "7 дни покритие"),
}
