/*
 * Starts the location, partner and partner-group requests together and returns their three
 * responses in that order.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.LocationDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PartnersGroupDTO
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

internal suspend fun OrdersViewModel.loadLocationsPartnersAndGroups(): Triple<Response<List<LocationDTO>>, Response<List<PartnerDTO>>, Response<List<PartnersGroupDTO>>> =
    coroutineScope {
        val locationsDef = async { fetchLocations() }
        val partnersDef = async { fetchPartners() }
        val partnerGroupsDef = async { fetchPartnerGroups() }
        // All three requests start before the first await, so they run at the same time; if any
        // throws, coroutineScope cancels the others.
        Triple(locationsDef.await(), partnersDef.await(), partnerGroupsDef.await())
    }
