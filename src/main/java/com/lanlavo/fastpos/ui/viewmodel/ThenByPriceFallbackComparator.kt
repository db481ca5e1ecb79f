/*
 * Breaks ties left by the wrapped comparator by price ascending; every item must be a StoreDTO,
 * and a missing price counts as 0.0.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.StoreDTO

class ThenByPriceFallbackComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = thenBy.compare(a, b)
        return if (r != 0) r else compareValues((a as StoreDTO).price ?: 0.0, (b as StoreDTO).price ?: 0.0)
    }
}
