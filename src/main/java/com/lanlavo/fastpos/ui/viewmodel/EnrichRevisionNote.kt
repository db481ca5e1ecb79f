/*
 * Trims the order note, turns a blank note into null, and returns
 * OperationGpsTagHelper.enrichNote's result for it.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

import com.lanlavo.fastpos.util.OperationGpsTagHelper

internal suspend fun OrdersViewModel.enrichRevisionNote(ctx: Context, state: NewOrderUiState): String? {
    val note = state.note.trim().takeIf { it.isNotEmpty() }
    return OperationGpsTagHelper.enrichNote(ctx, note)
}
