/*
 * Builds the sale-delivery catalog prefill from offline master data without blocking the caller.
 */
package com.lanlavo.fastpos.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrdersViewModel.loadSaleDeliveryPrefill(
    offlineDisk: OrdersViewModel.OfflineMasterData,
): OrdersViewModel.SaleDeliveryCatalogPrefill = withContext(Dispatchers.IO) {
    // The conversion runs on Dispatchers.IO, and the caller suspends until it returns.
    saleDeliveryCatalogPrefillFromDisk(offlineDisk)
}
