package com.lanlavo.fastpos.ui.viewmodel

/**
 * Key identifying one lot of an item at one price.
 */
private data class LotKey(
    val itemId: Int,
    val lotId: Int,
    val lot: String,
    val priceKey: String
)
