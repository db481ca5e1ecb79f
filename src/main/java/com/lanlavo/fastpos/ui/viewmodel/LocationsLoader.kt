/*
 * Suspend function object that fetches locations through the view model's api and returns the raw
 * Retrofit Response, leaving status checks to the caller.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.LocationDTO
import retrofit2.Response

internal data class LocationsLoader(private val viewModel: OrdersViewModel) :
    suspend () -> Response<List<LocationDTO>> {
    override suspend fun invoke(): Response<List<LocationDTO>> = viewModel.api.getLocations()
}
