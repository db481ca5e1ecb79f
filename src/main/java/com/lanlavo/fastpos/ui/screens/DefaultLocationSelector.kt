package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.State
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/**
 * Авто-выбор магазина по [defaultObjectId] (не для документов ревизии):
 * если он ещё не выбран, ищем точку с этим id в [NewOrderUiState.locations].
 */
internal class DefaultLocationSelector(
    private val isRevisionDoc: Boolean,
    private val defaultObjectId: Int,
    private val viewModel: OrdersViewModel,
    private val state: State<NewOrderUiState>,
) {
    suspend operator fun invoke() {
        if (isRevisionDoc) return
        if (defaultObjectId <= 0) return
        // Skips when the default store is already selected, so repeated calls do not reset the
        // location again.
        if (state.value.selectedLocation?.id == defaultObjectId) return
        // With an empty list there is nothing to match yet; a later call after locations load can
        // still select it.
        if (state.value.locations.isEmpty()) return
        val defaultLoc = state.value.locations.find { it.id == defaultObjectId }
        // An id absent from the list leaves the selection unchanged.
        if (defaultLoc != null) viewModel.setLocation(defaultLoc)
    }
}
