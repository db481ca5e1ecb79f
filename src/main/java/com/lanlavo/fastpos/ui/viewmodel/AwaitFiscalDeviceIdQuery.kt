package com.lanlavo.fastpos.ui.viewmodel

/** Queries the fiscal device identifiers with the default arguments. */
suspend fun OrdersViewModel.awaitFiscalDeviceIdQuery(): OrdersViewModel.FiscalDeviceIdQuery =
    queryFiscalDeviceIdentifiers()
