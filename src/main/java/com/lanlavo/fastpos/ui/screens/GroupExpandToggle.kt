/*
 * Callable that flips one group's code in the expanded-codes state: it removes the code when
 * isExpanded is true and adds it otherwise.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import com.lanlavo.fastpos.data.model.PartnersGroupDTO

private class GroupExpandToggle(
    private val isExpanded: Boolean,
    private val group: PartnersGroupDTO,
    private val expandedCodes: MutableState<Set<String>>
) : () -> Unit {
    /**
     * Set arithmetic makes repeats harmless, because adding a present code or removing an absent
     * one leaves the set unchanged.
     */
    override fun invoke(): Unit =
        setExpandedCodes(
            expandedCodes,
            if (isExpanded) getExpandedCodes(expandedCodes) - group.code else getExpandedCodes(expandedCodes) + group.code
        )
}
