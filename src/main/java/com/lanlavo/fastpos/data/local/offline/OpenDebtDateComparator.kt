/*
 * Orders open debts by their date strings; a missing date is replaced with 9999-12-31, so undated
 * debts sort after dated ones.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.LocalOpenDebt

class OpenDebtDateComparator : Comparator<LocalOpenDebt> {
    override fun compare(a: LocalOpenDebt, b: LocalOpenDebt): Int {
        val av = a.date ?: "9999-12-31"
        val bv = b.date ?: "9999-12-31"
        return compareValues(av, bv)
    }
}
