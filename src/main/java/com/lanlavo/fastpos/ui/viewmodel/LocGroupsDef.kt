/*
 * Requests location groups through the view model's api; the catalog loader awaits it.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun locGroupsDef(model: OrdersViewModel) = model.api.getLocationGroups()
