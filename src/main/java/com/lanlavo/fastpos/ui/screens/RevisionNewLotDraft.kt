/*
 * Holds an item id, quantity and lot plus four optional text fields.
 */
package com.lanlavo.fastpos.ui.screens

internal data class RevisionNewLotDraft(
    val itemId: Int,
    val qty: Double,
    val lot: String,
    val end: String?,
    val prod: String?,
    val serial: String?,
    val location: String?,
)
