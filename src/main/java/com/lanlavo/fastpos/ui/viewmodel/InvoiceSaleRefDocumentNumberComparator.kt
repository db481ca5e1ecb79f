/*
 * Sorts invoice sale references ascending by document number; compareValues puts a null number,
 * where one is allowed, before any non-null one.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.InvoiceSaleRefDTO

internal class InvoiceSaleRefDocumentNumberComparator : Comparator<InvoiceSaleRefDTO> {
    override fun compare(o1: InvoiceSaleRefDTO, o2: InvoiceSaleRefDTO): Int = compareValues(o1.documentNumber, o2.documentNumber)
}
