package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.ui.viewmodel.OrderRow

/**
 * Content type lookup for plain rows; every row gets a null type.
 */
internal class OrderRowsItemTypePlain(
    private val items: List<OrderRow>
) : Function1<Int, Any?> {
    // Rows share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Evaluated only so a bad index throws here.
        items[index]
        return null
    }
}
