/*
 * Fetches location groups through the api and returns the Retrofit Response without checking it.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.NomenclatureGroupDTO
import retrofit2.Response

suspend fun OrdersViewModel.fetchLocationGroups(): Response<List<NomenclatureGroupDTO>> {
    return api.getLocationGroups()
}
