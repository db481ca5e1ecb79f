/*
 * A locally queued document as the UI shows it: local and server numbers, status (PENDING by
 * default), retries, last error and rows.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.CreateOperationDTO

data class PendingOrderUi(
    val localId: Long,
    val localNumber: Int,
    val createdAtEpochMs: Long,
    val serverDocumentNumber: Int? = null,
    val status: String = "PENDING",
    val retryCount: Int = 0,
    val lastError: String? = null,
    val rows: List<CreateOperationDTO> = emptyList()
)
