/*
 * Holds one delivery request document's number, lines, status flags and optional note for display.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

data class DeliveryRequestDocUi(
    val documentNumber: Int,
    val lines: List<OperationDTO>,
    val documentLinkedOrPrinted: Boolean,
    val transformedToSale: Boolean,
    val documentNote: String? = null
) {
    /**
     * True if either status flag is set.
     */
    val hasProcessingMark: Boolean get() = documentLinkedOrPrinted || transformedToSale
}
