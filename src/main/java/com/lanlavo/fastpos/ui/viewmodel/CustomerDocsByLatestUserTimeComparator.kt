/*
 * Sorts map entries of operation lists by comparing each list's greatest user time string, so the
 * entries can be ordered newest group first.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

// Orders document groups by their latest user time, newest first.
object CustomerDocsByLatestUserTimeComparator : Comparator<Map.Entry<String?, List<OperationDTO>>> {
    override fun compare(
        a: Map.Entry<String?, List<OperationDTO>>,
        b: Map.Entry<String?, List<OperationDTO>>
    ): Int {
        // Lists without any time become an empty string, which sorts after every non-empty time.
        val aMax = a.value.mapNotNull { it.userRealTime }.maxOrNull().orEmpty()
        val bMax = b.value.mapNotNull { it.userRealTime }.maxOrNull().orEmpty()
        // Arguments are swapped to give descending order, e.g. "10:05" before "09:30".
        return bMax.compareTo(aMax)
    }
}
