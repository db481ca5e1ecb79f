/*
 * Fetches items through the view model's api, asking for pageSize 20000 in one call.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.ItemDTO
import retrofit2.Response

suspend fun OrdersViewModel.fetchItems(): Response<List<ItemDTO>> {
    return api.getItems(pageSize = 20000)
}
