/*
 * Fetches partner groups through the api, and the caller must inspect the returned Response.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.PartnersGroupDTO
import retrofit2.Response

suspend fun OrdersViewModel.fetchPartnerGroups(): Response<List<PartnersGroupDTO>> {
    return api.getPartnersGroups()
}
