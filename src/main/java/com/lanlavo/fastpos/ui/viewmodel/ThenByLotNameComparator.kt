/*
 * Breaks ties left by the wrapped comparator by lot in ascending string order; a missing lot
 * counts as empty, sorting first.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.StoreDTO

class ThenByLotNameComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = thenBy.compare(a, b)
        return if (r != 0) r else compareValues((a as StoreDTO).lot ?: "", (b as StoreDTO).lot ?: "")
    }
}
