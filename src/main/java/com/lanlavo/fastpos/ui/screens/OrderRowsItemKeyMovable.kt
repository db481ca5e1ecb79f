/*
 * Wraps a key function that takes an index and a row into the index-only key lookup that lazy
 * lists use.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.ui.viewmodel.OrderRow

internal class OrderRowsItemKeyMovable(
    private val keyFn: (Int, OrderRow) -> Any,
    private val items: List<OrderRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyFn(index, items[index])
}
