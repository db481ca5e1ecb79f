/*
 * Immutable line of a pending revision draft, carrying the item, quantity, prices, line discount,
 * lot and storage details, VAT rate and revision counting flags.
 */
package com.lanlavo.fastpos.ui.viewmodel

data class RevisionPendingRow(
    val itemId: Int,
    val quantity: Double,
    val priceOut: Double,
    val priceIn: Double? = null,
    val lineDiscountPercent: Double,
    val lot: String = "NA",
    val lotId: Int = 1,
    val lotEndDate: String? = null,
    val lotProductionDate: String? = null,
    val lotSerialNo: String? = null,
    val storageLocation: String? = null,
    val vatRatePercent: Double? = null,
    val revisionSystemQty: Double? = null,
    val revisionExtraHighlight: Boolean = false,
    val revisionCountedExplicit: Boolean = false,
)
