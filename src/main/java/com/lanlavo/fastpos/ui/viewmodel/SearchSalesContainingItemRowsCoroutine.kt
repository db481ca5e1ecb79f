/*
 * Forwards the stored operation type, partner, object and date range to the view model's
 * fetchPartnerSaleOperationsForStorno and returns that operation list unchanged. The date strings
 * pass through as given, so their format is whatever that method expects.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO
import kotlinx.coroutines.CoroutineScope

internal class SearchSalesContainingItemRowsCoroutine(
    private val viewModel: OrdersViewModel,
    private val opType: Int,
    private val partnerId: Int,
    private val objectId: Int,
    private val dateFrom: String,
    private val dateTo: String,
) : suspend (CoroutineScope) -> List<OperationDTO> {
    override suspend fun invoke(scope: CoroutineScope): List<OperationDTO> {
        return viewModel.fetchPartnerSaleOperationsForStorno(
            opType,
            partnerId,
            objectId,
            dateFrom,
            dateTo
        )
    }
}
