/*
 * Holds a quantity, lot and ISO expiry date, each possibly null.
 */
package com.lanlavo.fastpos.ui.screens

data class RevisionParsedTemplateBarcode(
    val quantity: Double?,
    val lot: String?,
    val expiryIso: String?,
)
