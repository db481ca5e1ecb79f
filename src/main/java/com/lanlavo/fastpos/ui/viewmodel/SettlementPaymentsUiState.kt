/*
 * Immutable settlement payments state whose defaults mean not loading, no rows, and no error.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.SettlementPaymentReportDTO

data class SettlementPaymentsUiState(
    val isLoading: Boolean = false,
    val rows: List<SettlementPaymentReportDTO> = emptyList(),
    val error: String? = null
)
