/*
 * Requests sale-document metadata of the "deliveries" kind and returns the raw Retrofit response,
 * so the caller must check for success and a body itself.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO

import retrofit2.Response

internal suspend fun OrdersViewModel.fetchDeliveryMeta(
    objectId: Int?,
    userId: Int?,
    urtFrom: String?,
    urtTo: String?
): Response<List<SaleDocumentMetaDTO>> = api.getSaleDocumentsMeta(
    objectId = objectId,
    userId = userId,
    userRealTimeFrom = urtFrom,
    userRealTimeTo = urtTo,
    kind = "deliveries"
)
