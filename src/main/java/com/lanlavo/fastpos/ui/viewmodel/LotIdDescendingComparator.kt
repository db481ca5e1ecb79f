/*
 * Orders StoreDTO items by lotId, highest first; a missing lotId counts as 0.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.StoreDTO

class LotIdDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as StoreDTO).lotId ?: 0, (a as StoreDTO).lotId ?: 0)
}
