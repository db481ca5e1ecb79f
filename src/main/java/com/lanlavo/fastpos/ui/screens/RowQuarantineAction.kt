/*
 * Callback bound to a single row index that passes the given boolean to the view model as that
 * row's quarantine setting.
 */
package com.lanlavo.fastpos.ui.screens

import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

private class RowQuarantineAction(
    private val viewModel: OrdersViewModel,
    private val index: Int,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        viewModel.setRowQuarantine(index, it)
    }
}
