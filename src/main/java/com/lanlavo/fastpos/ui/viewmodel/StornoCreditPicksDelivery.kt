/*
 * Passes the given storno credit picks unchanged to the onLoaded callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun OrdersViewModel.emitStornoCreditPicks(
    picks: List<StornoCreditSalePickUi>,
    onLoaded: (List<StornoCreditSalePickUi>) -> Unit,
) {
    onLoaded(picks)
}
