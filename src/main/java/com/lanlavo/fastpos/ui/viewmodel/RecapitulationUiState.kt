/*
 * Immutable recapitulation screen state: a loading flag, an optional loaded report and optional
 * error text.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.RecapitulationReportDTO

data class RecapitulationUiState(
    val isLoading: Boolean = false,
    val report: RecapitulationReportDTO? = null,
    val error: String? = null
)
