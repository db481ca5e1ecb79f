/*
 * Breaks ties left by the wrapped comparator by price, highest first; a missing price counts as
 * 0.0, after positive prices.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.StoreDTO

class ThenByPriceDescendingComparator<T>(private val thenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = thenByDescending.compare(a, b)
        return if (r != 0) r else compareValues((b as StoreDTO).price ?: 0.0, (a as StoreDTO).price ?: 0.0)
    }
}
