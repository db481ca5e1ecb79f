package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.StoreDTO

/** Comparator which keeps the base order and uses lot as second key. */
internal class ThenByLotComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val base = comparator.compare(a, b)
        if (base != 0) return base
        // Both items must be StoreDTO or the cast throws; a null lot sorts as empty, before any
        // named lot.
        val la = (a as StoreDTO).lot.orEmpty()
        val lb = (b as StoreDTO).lot.orEmpty()
        return compareValues(la, lb)
    }
}
