/*
 * Tells whether the manager counts as reachable, using the view model's cached reachability check.
 */
package com.lanlavo.fastpos.ui.viewmodel

private suspend fun com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel.FiscalReceiptManagerDeferred(
    explicitOffline: Boolean,
    ctx: android.content.Context,
): Boolean =
    if (explicitOffline) {
        // An explicit offline flag returns false at once, so no check runs.
        false
    } else {
        isManagerReachableCached(ctx)
    }
