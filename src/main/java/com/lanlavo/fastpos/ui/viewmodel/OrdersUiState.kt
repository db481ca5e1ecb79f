/*
 * Snapshot of the orders screen. The sales report and the transfer-request report each keep their
 * own grouped operations, loading flag, error and period filter, so one report can load or fail
 * without changing the other's fields.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO

/**
 * Every field has a default, so OrdersUiState() is the empty, idle state; groupedOrders maps an
 * int key to its operations.
 */
data class OrdersUiState(
    val isLoading: Boolean = false,
    val groupedOrders: Map<Int, List<OperationDTO>> = emptyMap(),
    val saleMetaByDocument: Map<Pair<Int, Int>, SaleDocumentMetaDTO> = emptyMap(),
    val reportDocuments: List<SaleDocumentMetaDTO> = emptyList(),
    val pendingOrders: List<PendingOrderUi> = emptyList(),
    val error: String? = null,
    val reportOperationType: Int? = null,
    val userRealTimeFilter: OrdersUserRealTimeFilter? = null,
    val transferRequestReportGrouped: Map<Int, List<OperationDTO>> = emptyMap(),
    val transferRequestReportLoading: Boolean = false,
    val transferRequestReportError: String? = null,
    val transferRequestReportFilter: OrdersUserRealTimeFilter? = null
)
