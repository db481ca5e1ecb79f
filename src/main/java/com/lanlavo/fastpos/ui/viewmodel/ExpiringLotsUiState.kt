/*
 * Screen state for the expiring lots report: loading flag, loaded report, error text and search
 * filter.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.ExpiringLotsReportDTO

data class ExpiringLotsUiState(
    val isLoading: Boolean = false,
    val report: ExpiringLotsReportDTO? = null,
    val error: String? = null,
    val searchQuery: String = ""
)
