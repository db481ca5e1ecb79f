/*
 * Forces a reload of the sale/delivery catalog each time it runs while the item-picker flag is
 * true, and does nothing while the flag is false.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/** Обновление каталога при открытии выбора товара. */
internal class ItemPickerCatalogLoader(
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val showItemPicker: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        if (!showItemPicker.value) return
        viewModel.ensureSaleDeliveryCatalogLoaded(context, forceRefresh = true)
    }
}
