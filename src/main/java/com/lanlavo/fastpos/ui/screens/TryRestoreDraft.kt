/*
 * Runs the one-time draft restore for the order screen once the data it needs has loaded. It then
 * raises the send-later queue prompt and marks the attempt done in a flag that saveDraft also
 * reads.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.ui.viewmodel.PendingQueuePromptTrigger
import com.lanlavo.fastpos.ui.viewmodel.raiseQueuePrompt

internal fun tryRestoreDraft(
    isRevisionDoc: Boolean,
    isTransferDoc: Boolean,
    viewModel: OrdersViewModel,
    context: Context,
    state: State<NewOrderUiState>,
    draftRestoreAttempted: MutableState<Boolean>
) {
    // Revision and transfer documents need items and locations. Every other kind also needs a
    // non-empty partner list, and nothing counts as ready while loading.
    val ready = when {
        isRevisionDoc ->
            !readUiState(state).isLoading && readUiState(state).items.isNotEmpty() &&
                readUiState(state).locations.isNotEmpty()
        isTransferDoc ->
            !readUiState(state).isLoading && readUiState(state).items.isNotEmpty() &&
                readUiState(state).locations.isNotEmpty()
        else ->
            !readUiState(state).isLoading &&
                readUiState(state).items.isNotEmpty() &&
                readUiState(state).partners.isNotEmpty() &&
                readUiState(state).locations.isNotEmpty()
    }
    // The flag is set after both calls. Later calls then skip even if the state changes again, and
    // saveDraft may start saving.
    if (!readDraftRestoreAttempted(draftRestoreAttempted) && ready) {
        viewModel.tryRestoreDraft(context)
        // A document of the kind waiting in the send-later queue is offered on opening.
        viewModel.raiseQueuePrompt(context, PendingQueuePromptTrigger.ON_OPEN)
        writeDraftRestoreAttempted(draftRestoreAttempted, true)
    }
}
