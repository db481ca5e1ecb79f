/*
 * Wraps a primary comparator for uninvoiced sale rows and falls back to documentNumber order only
 * when the primary comparison returns 0.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO

class ReceivedDeliveryDocumentNumberTieBreaker(
    private val primary: Comparator<UninvoicedSaleDTO>
) : Comparator<UninvoicedSaleDTO> {
    override fun compare(a: UninvoicedSaleDTO, b: UninvoicedSaleDTO): Int {
        val first = primary.compare(a, b)
        if (first != 0) return first
        return compareValues(a.documentNumber, b.documentNumber)
    }
}
