/*
 * Orders applied price rules by ascending priority; equal priorities compare as zero, so stable
 * sorts keep their input order.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.PriceRuleAppliedDTO

class PriceRulePriorityComparator : Comparator<PriceRuleAppliedDTO> {
    override fun compare(a: PriceRuleAppliedDTO, b: PriceRuleAppliedDTO) =
        compareValues(a.priority, b.priority)
}
