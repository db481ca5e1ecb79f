/*
 * Orders sales by their user time text, compared as plain strings rather than parsed times.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO

internal class UserRealTimeComparator : Comparator<UninvoicedSaleDTO> {
    /**
     * A missing time counts as empty, so it sorts before every non-empty one.
     */
    override fun compare(
        o1: UninvoicedSaleDTO,
        o2: UninvoicedSaleDTO,
    ): Int = compareValues<String>(o1.userRealTime.orEmpty(), o2.userRealTime.orEmpty())
}
