/*
 * Chooses the fiscal VAT group for an order row from the item's group name, else from a VAT rate,
 * else the default "Б".
 */
package com.lanlavo.fastpos.util

import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fiscal.FiscalVatGroupParser

object FiscalVatGroupResolver {
    fun forOrderRow(row: OrderRow): String {
        FiscalVatGroupParser.fromVatGroupName(row.item.vatGroup)?.let { return it }

        // A row rate of zero or below falls back to the item's rate.
        val ratePercent = row.vatRatePercent.takeIf { it > 0 } ?: row.item.vatRatePercent
        FiscalVatGroupParser.fromVatRatePercent(ratePercent)?.let { return it }

        return "Б"
    }
}
