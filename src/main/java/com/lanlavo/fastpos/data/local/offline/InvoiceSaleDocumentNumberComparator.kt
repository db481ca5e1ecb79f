/*
 * Orders invoice sale references by ascending documentNumber through compareValues, which puts
 * null values first.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.InvoiceSaleRefDTO

class InvoiceSaleDocumentNumberComparator : Comparator<InvoiceSaleRefDTO> {
    override fun compare(a: InvoiceSaleRefDTO, b: InvoiceSaleRefDTO): Int =
        compareValues(a.documentNumber, b.documentNumber)
}
