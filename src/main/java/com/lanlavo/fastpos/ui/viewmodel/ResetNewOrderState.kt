package com.lanlavo.fastpos.ui.viewmodel

// Clears only the order rows; the rest of the new-order state is kept.
private fun OrdersViewModel.resetNewOrderState(replaceExisting: Boolean) {
    // When appending instead of replacing, existing rows stay and suggestions are added after
    // them.
    if (replaceExisting) {
        _newOrderState.value = _newOrderState.value.copy(selectedRows = emptyList())
    }
}
