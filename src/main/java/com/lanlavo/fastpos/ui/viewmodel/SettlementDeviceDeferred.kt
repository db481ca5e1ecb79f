/*
 * Suspends on the view model's queryFiscalDeviceIdentifiers and returns its result unchanged.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel.SettlementDeviceDeferred() =
    queryFiscalDeviceIdentifiers()
