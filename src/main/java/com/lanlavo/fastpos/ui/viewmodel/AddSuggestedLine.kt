/*
 * Adds a suggested line as an order row, using its suggested quantity and the given price.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.TransferRequestSuggestLineDTO

internal fun OrdersViewModel.addSuggestedLine(item: ItemDTO, line: TransferRequestSuggestLineDTO, priceOut: Double) {
    addRow(item, line.suggestedQty, priceOut)
}
