/*
 * Sends transfer request lines only when the manager is reachable; otherwise nothing is submitted
 * and the new-order state shows an error.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

internal suspend fun OrdersViewModel.submitTransferRequestOrder(
    ctx: Context?,
    lines: List<com.lanlavo.fastpos.data.model.CreateOperationDTO>,
) {
    // A null context is treated as unreachable.
    if (ctx != null && isManagerNetworkReachable(ctx)) {
        submitOrderInternal(lines)
    } else {
        // Clears both progress flags so the screen leaves its busy state while keeping the other
        // state fields.
        _newOrderState.value = _newOrderState.value.copy(
            isLoading = false,
            isSaving = false,
            error = "Заявката за трансфер изисква активна връзка с Мениджъра."
        )
    }
}
