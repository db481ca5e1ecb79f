/*
 * Callback bound to a single row index that asks the view model to remove that row.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

private class RemoveRowAction(
    private val viewModel: OrdersViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeRow(index)
    }
}
