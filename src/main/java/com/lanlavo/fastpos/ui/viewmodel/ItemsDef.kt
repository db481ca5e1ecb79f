/*
 * Requests items through the view model's api, passing a page size of 20000.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun itemsDef(model: OrdersViewModel) = model.api.getItems(pageSize = 20000)
