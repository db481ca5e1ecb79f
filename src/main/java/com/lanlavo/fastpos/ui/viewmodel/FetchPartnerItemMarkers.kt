/*
 * Forwards a partner id to the api's item-marker request and returns the Retrofit response
 * unchanged.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.PartnerItemMarkerDTO
import retrofit2.Response

internal suspend fun OrdersViewModel.fetchPartnerItemMarkers(partnerId: Int): Response<List<PartnerItemMarkerDTO>> =
    api.getPartnerItemMarkers(partnerId)
