/*
 * Breaks ties left by the wrapped comparator by lotId ascending; a missing lotId counts as 0,
 * before positive ids.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.StoreDTO

class ThenByLotIdComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = thenBy.compare(a, b)
        return if (r != 0) r else compareValues((a as StoreDTO).lotId ?: 0, (b as StoreDTO).lotId ?: 0)
    }
}
