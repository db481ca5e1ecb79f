/*
 * Fetches partners through the api with a fixed pageSize of 50000 in one call.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.PartnerDTO
import retrofit2.Response

suspend fun OrdersViewModel.fetchPartners(): Response<List<PartnerDTO>> {
    return api.getPartners(pageSize = 50000)
}
