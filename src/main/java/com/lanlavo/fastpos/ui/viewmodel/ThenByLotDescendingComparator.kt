/*
 * Breaks ties left by the wrapped comparator by lot in reverse string order, so a missing lot
 * sorts last among ties.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.StoreDTO

class ThenByLotDescendingComparator<T>(private val thenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = thenByDescending.compare(a, b)
        return if (r != 0) r else compareValues((b as StoreDTO).lot ?: "", (a as StoreDTO).lot ?: "")
    }
}
