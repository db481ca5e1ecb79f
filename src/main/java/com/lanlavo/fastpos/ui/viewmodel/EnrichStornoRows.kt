/*
 * Runs storno rows through OperationGpsTagHelper.enrichOperationRows and returns the list it
 * produces.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

/**
 * Uses the same helper as enrichTransferLines.
 */
internal suspend fun enrichStornoRows(
    ctx: Context,
    rows: List<com.lanlavo.fastpos.data.model.CreateOperationDTO>,
): List<com.lanlavo.fastpos.data.model.CreateOperationDTO> =
    com.lanlavo.fastpos.util.OperationGpsTagHelper.enrichOperationRows(ctx, rows)
