/*
 * Hands the onLoaded callback an empty storno credit pick list.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun OrdersViewModel.emitStornoCreditEmptyPicks(
    onLoaded: (List<StornoCreditSalePickUi>) -> Unit,
) {
    onLoaded(emptyList())
}
