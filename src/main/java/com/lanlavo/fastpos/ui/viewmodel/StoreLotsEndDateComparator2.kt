/*
 * Sorts StoreDTO items by endDate, cut to ten characters and compared lexicographically.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.StoreDTO

private class StoreLotsEndDateComparator2 : Comparator<StoreDTO> {
    override fun compare(o1: StoreDTO, o2: StoreDTO): Int {
        // Missing endDate becomes "9999-12-31", which places undated stores last among year-first
        // dates.
        val d1 = o1.endDate?.take(10) ?: "9999-12-31"
        val d2 = o2.endDate?.take(10) ?: "9999-12-31"
        return d1.compareTo(d2)
    }
}
