/*
 * Orders uninvoiced sales by userRealTime text, treating a missing time as empty so it comes
 * first.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO

class UninvoicedRealTimeComparator : Comparator<UninvoicedSaleDTO> {
    override fun compare(a: UninvoicedSaleDTO, b: UninvoicedSaleDTO): Int =
        compareValues(a.userRealTime ?: "", b.userRealTime ?: "")
}
