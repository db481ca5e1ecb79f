/*
 * Sends a storno transformation request naming the given operation and document as source and
 * target, with the selected operation type, docNo and current user. Exceptions are only logged,
 * never rethrown.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.util.Log

import com.lanlavo.fastpos.data.model.CreateTransformationRequestDTO

internal suspend fun OrdersViewModel.createStornoTransformation(
    srcOp: Int,
    srcDoc: Int,
    state: NewOrderUiState,
    docNo: Int
) = try {
    // Storno keeps the source operation and document as the target as well
    val req = CreateTransformationRequestDTO(
        srcOp,
        srcDoc,
        srcOp,
        srcDoc,
        state.selectedOperationType,
        docNo,
        state.currentUserId
    )
    api.createTransformation(req)
} catch (e: Exception) {
    Log.w("FastGett", "storno transformation: ${e.message}")
}
