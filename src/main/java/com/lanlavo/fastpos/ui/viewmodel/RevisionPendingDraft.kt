/*
 * Immutable pending revision draft: header fields, document discount percent, its rows, and an Int
 * list for goods loaded from stock.
 */
package com.lanlavo.fastpos.ui.viewmodel

data class RevisionPendingDraft(
    val operationType: Int,
    val draftStyle: String,
    val partnerId: Int?,
    val locationId: Int?,
    val note: String,
    val documentDiscountPercent: Double,
    val rows: List<RevisionPendingRow>,
    val revisionGoodsLoadedFromStock: List<Int>,
)
