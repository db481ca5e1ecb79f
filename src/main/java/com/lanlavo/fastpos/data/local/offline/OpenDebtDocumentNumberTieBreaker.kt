/*
 * Wraps a primary open-debt comparator; only when it returns 0 are the two debts ordered by
 * documentNumber, so ties get a fixed sequence.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.LocalOpenDebt

class OpenDebtDocumentNumberTieBreaker(
    private val primary: Comparator<LocalOpenDebt>
) : Comparator<LocalOpenDebt> {
    override fun compare(a: LocalOpenDebt, b: LocalOpenDebt): Int {
        val first = primary.compare(a, b)
        if (first != 0) return first
        return compareValues(a.documentNumber, b.documentNumber)
    }
}
