/*
 * Sorts applied-rule records by their priority field in ascending natural order, comparing only
 * priority.
 */
package com.lanlavo.fastpos.pricing

import com.lanlavo.fastpos.data.model.PriceRuleAppliedDTO
import kotlin.comparisons.compareValues

private class RunBatchAppliedPriorityComparator : Comparator<PriceRuleAppliedDTO> {
    override fun compare(a: PriceRuleAppliedDTO, b: PriceRuleAppliedDTO): Int =
        compareValues(a.priority, b.priority)
}
