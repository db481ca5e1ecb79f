/*
 * Keeps the selected partner matched to the transfer request's partner id, calling setPartner only
 * when the selection differs, and does nothing for other document kinds.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.State

import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/** Синхронизирует выбранного партнёра с партнёром заявки на перемещение (нет партнёра заявки — выбор сбрасывается). */
internal fun syncTransferPartner(
    isTransferRequestDoc: Boolean,
    transferRequestPartnerId: Int,
    viewModel: OrdersViewModel,
    state: State<NewOrderUiState>
) {
    if (!isTransferRequestDoc) return
    val sel = readUiState(state).selectedPartner
    val rpid = transferRequestPartnerId
    // A positive id is looked up in the loaded partners. For example, id 7 with partner 3 selected
    // selects partner 7, while an id 7 missing from the list clears the selection.
    if (rpid > 0) {
        val p = readUiState(state).partners.firstOrNull { it.id == rpid }
        if (p != null && (sel == null || sel.id != p.id)) {
            viewModel.setPartner(p)
        } else if (p == null && sel != null) {
            viewModel.setPartner(null)
        }
    } else if (sel != null) {
        viewModel.setPartner(null)
    }
}
