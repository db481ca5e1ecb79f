/*
 * Runs one sale search per sale type concurrently and merges the rows into one list.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Results follow saleTypes order; an empty saleTypes yields an empty list.
 */
internal suspend fun searchSalesAllRows(
    scope: CoroutineScope,
    saleTypes: List<Int>,
    viewModel: OrdersViewModel,
    partnerId: Int,
    objectId: Int,
    dateFrom: String,
    dateTo: String,
): List<OperationDTO> =
    saleTypes.map { saleType -> scope.async { SearchSalesContainingItemRowsCoroutine(viewModel, saleType, partnerId, objectId, dateFrom, dateTo)(this) } }.awaitAll().flatten()
