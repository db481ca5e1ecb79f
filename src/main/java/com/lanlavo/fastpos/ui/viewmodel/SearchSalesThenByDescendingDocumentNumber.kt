/*
 * Extends any sale-pick ordering with a tiebreak on document number, highest first.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal class SearchSalesThenByDescendingDocumentNumber(
    private val comparator: Comparator<StornoCreditSalePickUi>,
) : Comparator<StornoCreditSalePickUi> {
    override fun compare(
        a: StornoCreditSalePickUi,
        b: StornoCreditSalePickUi,
    ): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // Reached only on ties; swapping b and a puts larger numbers first.
        return compareValues(b.documentNumber, a.documentNumber)
    }
}
