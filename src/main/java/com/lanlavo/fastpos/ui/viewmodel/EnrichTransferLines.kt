/*
 * Runs transfer lines through OperationGpsTagHelper.enrichOperationRows, the same helper
 * enrichStornoRows uses, and returns its result.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

internal suspend fun enrichTransferLines(
    ctx: Context,
    lines: List<com.lanlavo.fastpos.data.model.CreateOperationDTO>,
): List<com.lanlavo.fastpos.data.model.CreateOperationDTO> =
    com.lanlavo.fastpos.util.OperationGpsTagHelper.enrichOperationRows(ctx, lines)
