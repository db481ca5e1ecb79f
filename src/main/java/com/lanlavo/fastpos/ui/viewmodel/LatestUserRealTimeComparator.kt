/*
 * Sorts map entries whose values are lists of operations, so each group is ranked by the greatest
 * userRealTime among its rows.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

import kotlin.comparisons.compareValues

// Orders grouped entries by their latest userRealTime, newest first.
class LatestUserRealTimeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // An item that is not a Map.Entry throws ClassCastException here.
        val aRows = (a as Map.Entry<*, *>).value as List<OperationDTO>
        val bRows = (b as Map.Entry<*, *>).value as List<OperationDTO>
        // Null times are dropped, and a group with no times gets an empty string, which sorts
        // below every other string, so that group lands last.
        val aLatest = aRows.mapNotNull { it.userRealTime }.maxOrNull().orEmpty()
        val bLatest = bRows.mapNotNull { it.userRealTime }.maxOrNull().orEmpty()
        // Putting b before a reverses the natural order, so larger times come first.
        return compareValues(bLatest, aLatest)
    }
}
