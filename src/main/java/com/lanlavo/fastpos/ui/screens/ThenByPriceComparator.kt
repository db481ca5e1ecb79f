package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.StoreDTO

/**
 * Comparator adapter: when base comparator returns 0, use price ascending as secondary (missing price counts as 0).
 */
internal class ThenByPriceComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = comparator.compare(a, b)
        if (c != 0) return c
        // Both items must be StoreDTO; a null price compares as 0.0, equal to a real zero price.
        val pa = (a as StoreDTO).price ?: 0.0
        val pb = (b as StoreDTO).price ?: 0.0
        return compareValues(pa, pb)
    }
}
