package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.ui.viewmodel.OrderRow

/**
 * Content type lookup for movable rows; every row gets a null type.
 */
internal class OrderRowsItemTypeMovable(
    private val items: List<OrderRow>
) : (Int) -> Any? {
    // Rows share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Evaluated only so a bad index throws here.
        items[index]
        return null
    }
}
