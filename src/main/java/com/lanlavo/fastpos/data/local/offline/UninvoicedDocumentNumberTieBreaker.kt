/*
 * Applies the given primary comparator to uninvoiced sales and, only when it reports a tie, orders
 * the two by documentNumber.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO

class UninvoicedDocumentNumberTieBreaker(
    private val primary: Comparator<UninvoicedSaleDTO>
) : Comparator<UninvoicedSaleDTO> {
    override fun compare(a: UninvoicedSaleDTO, b: UninvoicedSaleDTO): Int {
        val first = primary.compare(a, b)
        if (first != 0) return first
        return compareValues(a.documentNumber, b.documentNumber)
    }
}
