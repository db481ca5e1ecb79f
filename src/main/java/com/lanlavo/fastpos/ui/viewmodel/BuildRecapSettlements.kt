/*
 * Requests the settlement payments report for the recap, passing the object, user and time-range
 * filters through unchanged and fixing direction and payment method to their ALL filter values.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.SettlementPaymentReportDTO

import retrofit2.Response

internal suspend fun OrdersViewModel.buildRecapSettlements(
    objectId: Int?,
    userId: Int?,
    urtFrom: String?,
    urtTo: String?
): Response<List<SettlementPaymentReportDTO>> {
    return api.getSettlementPaymentsReport(
        objectId = objectId,
        userId = userId,
        userRealTimeFrom = urtFrom,
        userRealTimeTo = urtTo,
        direction = SettlementPaymentDirectionFilter.ALL.apiValue,
        paymentMethod = SettlementPaymentMethodFilter.ALL.apiValue
    )
}
