/*
 * Replaces only pendingOrders in the orders state; copy keeps every other field.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun OrdersViewModel.setPendingOrders(pending: List<PendingOrderUi>) {
    _ordersState.value = _ordersState.value.copy(pendingOrders = pending)
}
