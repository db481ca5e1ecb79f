/*
 * Wraps another sale comparator and breaks its ties by document number, so sales with equal
 * primary keys still get a definite order.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO

internal class ThenByDocumentNumber(
    private val thenBy: Comparator<UninvoicedSaleDTO>,
) : Comparator<UninvoicedSaleDTO> {
    override fun compare(
        o1: UninvoicedSaleDTO,
        o2: UninvoicedSaleDTO,
    ): Int {
        val primary = thenBy.compare(o1, o2)
        // compareValues puts a null document number before any number.
        return if (primary != 0) primary else compareValues<Int>(o1.documentNumber, o2.documentNumber)
    }
}
