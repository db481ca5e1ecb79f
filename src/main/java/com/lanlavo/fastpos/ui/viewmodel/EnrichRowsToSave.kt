/*
 * Runs rows about to be saved through OperationGpsTagHelper.enrichOperationRows and returns the
 * list that helper gives back.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.util.OperationGpsTagHelper

internal suspend fun enrichRowsToSave(ctx: Context, rows: List<CreateOperationDTO>): List<CreateOperationDTO> =
    OperationGpsTagHelper.enrichOperationRows(ctx, rows)
