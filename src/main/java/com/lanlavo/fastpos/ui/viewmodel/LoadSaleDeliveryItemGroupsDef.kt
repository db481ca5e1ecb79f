/*
 * Returns the item groups from the view model's api, unchanged.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun OrdersViewModel.loadSaleDeliveryItemGroupsDef() = api.getItemsGroups()
