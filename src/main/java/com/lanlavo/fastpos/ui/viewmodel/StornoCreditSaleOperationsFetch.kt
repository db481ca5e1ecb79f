/*
 * Fetches sale operations of one type for a partner, object and date range.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.PartnerDTO

/**
 * Reduces the partner to its id and passes every other argument, in order, to
 * fetchPartnerSaleOperationsForStorno.
 */
internal suspend fun OrdersViewModel.fetchStornoSaleOperations(
    opType: Int,
    partner: PartnerDTO,
    objectId: Int,
    fromDate: String,
    toDate: String,
): List<OperationDTO> = fetchPartnerSaleOperationsForStorno(
    opType,
    partner.id,
    objectId,
    fromDate,
    toDate,
)
