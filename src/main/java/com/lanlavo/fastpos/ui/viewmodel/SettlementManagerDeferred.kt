/*
 * Applies the same reachability rule as FiscalReceiptManagerDeferred, but as an internal function
 * that other files in the module can call.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel.SettlementManagerDeferred(
    explicitOffline: Boolean,
    ctx: android.content.Context,
): Boolean =
    if (explicitOffline) {
        // Offline mode skips the cached check entirely.
        false
    } else {
        isManagerReachableCached(ctx)
    }
