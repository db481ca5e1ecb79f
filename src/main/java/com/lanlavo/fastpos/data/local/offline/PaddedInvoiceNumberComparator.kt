/*
 * Orders nullable invoice-number strings by their padInvoiceNumber forms, with null treated as an
 * empty string.
 */
package com.lanlavo.fastpos.data.local.offline

import kotlin.comparisons.compareValues

private class PaddedInvoiceNumberComparator<T> : Comparator<String?> {
    override fun compare(a: String?, b: String?): Int =
        compareValues(
            OfflineSyncLogMessage.padInvoiceNumber(a.orEmpty()),
            OfflineSyncLogMessage.padInvoiceNumber(b.orEmpty())
        )
}
