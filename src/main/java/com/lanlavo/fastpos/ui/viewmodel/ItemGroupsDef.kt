/*
 * Starts the item-groups request through the view model's api; the catalog loader awaits it.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun itemGroupsDef(model: OrdersViewModel) = model.api.getItemsGroups()
