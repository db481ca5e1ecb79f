/*
 * Fetches a list for the given storeId, passed on as objectId, with pageSize 50000.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.StoreDTO
import retrofit2.Response

suspend fun OrdersViewModel.fetchStore(storeId: Int): Response<List<StoreDTO>> {
    return api.getStore(objectId = storeId, pageSize = 50000)
}
