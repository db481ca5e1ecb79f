/*
 * Breaks ties left by the wrapped comparator by endDate's first ten characters, latest first; a
 * missing endDate counts as 0000-00-00.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.StoreDTO

class ThenByEndDateDescendingComparator<T>(private val thenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = thenByDescending.compare(a, b)
        return if (r != 0) r else compareValues((b as StoreDTO).endDate?.take(10) ?: "0000-00-00", (a as StoreDTO).endDate?.take(10) ?: "0000-00-00")
    }
}
