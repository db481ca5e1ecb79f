/*
 * Sorts offline rule definitions by their priority field in ascending natural order, so lower
 * priority values come first.
 */
package com.lanlavo.fastpos.pricing

import kotlin.comparisons.compareValues

private class RunBatchPriorityComparator : Comparator<OfflinePriceRuleInterpreter.OfflinePriceRuleDef> {
    override fun compare(a: OfflinePriceRuleInterpreter.OfflinePriceRuleDef, b: OfflinePriceRuleInterpreter.OfflinePriceRuleDef): Int =
        compareValues(a.priority, b.priority)
}
