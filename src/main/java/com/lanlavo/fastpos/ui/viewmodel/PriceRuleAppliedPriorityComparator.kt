/*
 * Orders applied price rules by priority, lowest first, using compareValues, so sorting with it
 * gives ascending priority.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.PriceRuleAppliedDTO

class PriceRuleAppliedPriorityComparator : Comparator<PriceRuleAppliedDTO> {
    override fun compare(a: PriceRuleAppliedDTO, b: PriceRuleAppliedDTO): Int =
        compareValues(a.priority, b.priority)
}
