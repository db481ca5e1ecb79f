/*
 * Orders uninvoiced sale rows by userRealTime text; a null time becomes an empty string and so
 * sorts first.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO

class ReceivedDeliveryRealTimeComparator : Comparator<UninvoicedSaleDTO> {
    override fun compare(a: UninvoicedSaleDTO, b: UninvoicedSaleDTO): Int =
        compareValues(a.userRealTime ?: "", b.userRealTime ?: "")
}
