/*
 * Suspend function object that fetches partner groups through the view model's api and returns the
 * raw Retrofit Response for the caller to check.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.PartnersGroupDTO
import retrofit2.Response

internal data class PartnerGroupsLoader(private val viewModel: OrdersViewModel) :
    suspend () -> Response<List<PartnersGroupDTO>> {
    override suspend fun invoke(): Response<List<PartnersGroupDTO>> = viewModel.api.getPartnersGroups()
}
