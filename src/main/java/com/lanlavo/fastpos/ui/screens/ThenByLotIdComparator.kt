/*
 * Orders stores by thenBy, breaking ties by ascending lotId; a null lotId counts as Int.MAX_VALUE,
 * so it sorts last.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.data.model.StoreDTO

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ThenByLotIdComparator<T>(
    private val thenBy: Comparator<StoreDTO>
) : Comparator<StoreDTO> {
    override fun compare(a: StoreDTO, b: StoreDTO): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        val la = a.lotId ?: Int.MAX_VALUE
        val lb = b.lotId ?: Int.MAX_VALUE
        return compareValues(la, lb)
    }
}
