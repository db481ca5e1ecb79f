package com.lanlavo.fastpos.ui.viewmodel

// Newest first; a missing time sorts as an empty string.
internal object SearchSalesDescendingByUserRealTime : Comparator<StornoCreditSalePickUi> {
    override fun compare(
        a: StornoCreditSalePickUi,
        b: StornoCreditSalePickUi,
    ): Int {
        val ta = a.userRealTime.orEmpty()
        val tb = b.userRealTime.orEmpty()
        // Arguments are swapped to sort descending; times compare as plain strings, so ordering is
        // lexicographic.
        return compareValues(tb, ta)
    }
}
