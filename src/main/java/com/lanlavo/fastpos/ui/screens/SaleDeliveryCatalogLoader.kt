/*
 * Forces a reload of the sale/delivery catalog for sale-like or purchase documents, but only once
 * a store is selected and the list of stores is not empty.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/** Загрузка каталога для продажных и закупочных документов, когда выбран магазин. */
internal class SaleDeliveryCatalogLoader(
    private val isSaleLikeDoc: Boolean,
    private val isPurchaseDoc: Boolean,
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val state: State<NewOrderUiState>,
) {
    suspend operator fun invoke() {
        if (!isSaleLikeDoc && !isPurchaseDoc) return
        val loc = state.value.selectedLocation ?: return
        // A selected store whose id is zero or negative counts as no store, so nothing is loaded
        // for it.
        if (loc.id <= 0) return
        if (state.value.locations.isEmpty()) return
        viewModel.ensureSaleDeliveryCatalogLoaded(context, forceRefresh = true)
    }
}
