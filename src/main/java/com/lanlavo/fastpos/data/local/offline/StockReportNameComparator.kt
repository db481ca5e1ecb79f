/*
 * Orders stock report rows by name without regard to case, lowercasing with Locale.ROOT; a null
 * name counts as empty and sorts first.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.StockReportRowDTO
import java.util.Locale

class StockReportNameComparator : Comparator<StockReportRowDTO> {
    override fun compare(a: StockReportRowDTO, b: StockReportRowDTO): Int =
        compareValues(a.name?.lowercase(Locale.ROOT) ?: "", b.name?.lowercase(Locale.ROOT) ?: "")
}
