/*
 * Breaks ties left by the wrapped comparator by lotId ascending; a missing lotId counts as
 * Int.MAX_VALUE, so it sorts last.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.StoreDTO

class ThenByLotIdMaxComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = thenBy.compare(a, b)
        return if (r != 0) r else compareValues((a as StoreDTO).lotId ?: Int.MAX_VALUE, (b as StoreDTO).lotId ?: Int.MAX_VALUE)
    }
}
