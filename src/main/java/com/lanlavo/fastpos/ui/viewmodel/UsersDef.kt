/*
 * Requests users through the view model's api; the catalog loader drops deleted users.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun usersDef(model: OrdersViewModel) = model.api.getUsers()
