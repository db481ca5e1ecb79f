/*
 * Requests sale-document metadata for the recap, passing the object, user and time-range filters
 * through unchanged and fixing kind to "sales".
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO

import retrofit2.Response

internal suspend fun OrdersViewModel.buildRecapSalesMeta(
    objectId: Int?,
    userId: Int?,
    urtFrom: String?,
    urtTo: String?
): Response<List<SaleDocumentMetaDTO>> {
    // The raw Response is returned, so callers must check that it succeeded.
    return api.getSaleDocumentsMeta(
        objectId = objectId,
        userId = userId,
        userRealTimeFrom = urtFrom,
        userRealTimeTo = urtTo,
        kind = "sales"
    )
}
