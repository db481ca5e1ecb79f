/*
 * Fetches locations through the api and leaves checking the Response for success to callers.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.LocationDTO
import retrofit2.Response

suspend fun OrdersViewModel.fetchLocations(): Response<List<LocationDTO>> {
    return api.getLocations()
}
