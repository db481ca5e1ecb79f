/*
 * Sorts line indices by the net unit price of the line state at each index, in ascending order.
 */
package com.lanlavo.fastpos.pricing

import kotlin.comparisons.compareValues

private class ApplyCheapestComparator(
    private val states: Array<OfflinePriceRuleInterpreter.LineState>
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int =
        compareValues(
            OfflinePriceRuleInterpreter.netUnit(states[a]),
            OfflinePriceRuleInterpreter.netUnit(states[b])
        )
}
