/*
 * Immutable stock state whose defaults mean not loading, no report, no error, and an empty search
 * query.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.StockReportDTO

data class StockUiState(
    val isLoading: Boolean = false,
    val report: StockReportDTO? = null,
    val error: String? = null,
    val searchQuery: String = ""
)
