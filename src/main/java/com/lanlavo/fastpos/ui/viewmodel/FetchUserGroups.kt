/*
 * Fetches user groups through the api, typed as NomenclatureGroupDTO like location groups.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.NomenclatureGroupDTO
import retrofit2.Response

suspend fun OrdersViewModel.fetchUserGroups(): Response<List<NomenclatureGroupDTO>> {
    return api.getUserGroups()
}
