/*
 * Builds the edit callback for one order row. In one work mode the callback sets the picker's
 * starting item to this row's item, marks this index for replacement and raises the show flag.
 * Otherwise it only stores the index in the editor state. The mode is read from state each time
 * the callback runs, not when it is built.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrderRow

private class OrderRowEditAction(
    private val row: OrderRow,
    private val index: Int,
    private val orderState: State<NewOrderUiState>,
    private val pickerInitialItemId: MutableState<Int?>,
    private val replaceRowIndexAfterPicker: MutableState<Int?>,
    private val showItemPicker: MutableState<Boolean>,
    private val editRowIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // Work mode 4 replaces the row through the item picker instead of the row editor
        if (orderState.value.workMode == 4) {
            pickerInitialItemId.value = row.item.id
            replaceRowIndexAfterPicker.value = index
            showItemPicker.value = true
        } else {
            editRowIndex.value = index
        }
    }
}
