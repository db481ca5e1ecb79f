/*
 * Suspend function object that fetches partners through the view model's api with a page size of
 * 50000, returning the raw Retrofit Response.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.PartnerDTO
import retrofit2.Response

internal data class PartnersLoader(private val viewModel: OrdersViewModel) :
    suspend () -> Response<List<PartnerDTO>> {
    override suspend fun invoke(): Response<List<PartnerDTO>> = viewModel.api.getPartners(pageSize = 50000)
}
