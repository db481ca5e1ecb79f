/*
 * Saves the current order as a draft through the view model, but only after a restore attempt has
 * run.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

internal fun saveDraft(
    viewModel: OrdersViewModel,
    context: Context,
    draftRestoreAttempted: MutableState<Boolean>,
    state: State<NewOrderUiState>
) {
    // Both conditions must hold: nothing is saved before tryRestoreDraft sets the flag, or once
    // the state reports success.
    if (readDraftRestoreAttempted(draftRestoreAttempted) && !readUiState(state).success) {
        viewModel.saveDraft(context)
    }
}
