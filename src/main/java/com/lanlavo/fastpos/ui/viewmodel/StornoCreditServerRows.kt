/*
 * Fetches storno sale operations for several operation types at once and merges them into one
 * list.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.PartnerDTO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Loads sale operations for [saleTypes] in parallel and merges them into one list. */
internal suspend fun OrdersViewModel.loadStornoServerRows(
    saleTypes: List<Int>,
    partner: PartnerDTO,
    objectId: Int,
    fromDate: String,
    toDate: String,
): List<OperationDTO> = coroutineScope {
    // Starts one fetch per type on Dispatchers.IO. If any fetch throws, awaitAll rethrows the
    // error and coroutineScope cancels the rest. The merged rows follow the order of saleTypes,
    // and an empty saleTypes gives an empty list.
    saleTypes.map { opType ->
        async(Dispatchers.IO) {
            fetchStornoSaleOperations(opType, partner, objectId, fromDate, toDate)
        }
    }.awaitAll().flatten()
}
