/*
 * Decides what tapping an order row does. The checks run in a fixed order: purchase documents,
 * storno lot flow, revision documents, transfer request documents, then work mode 4. The first
 * match opens the item picker, seeded with the row's item and set to replace this row. Only when
 * none matches is the row index put into the editor state. The document flags are fixed at
 * construction, while the work mode is read from state on every tap.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrderRow

private class RowTapAction(
    private val isPurchaseDoc: Boolean,
    private val row: OrderRow,
    private val index: Int,
    private val stornoLotsFlow: Boolean,
    private val isRevisionDoc: Boolean,
    private val isTransferRequestDoc: Boolean,
    private val pickerInitialItemId: MutableState<Int?>,
    private val replaceRowIndexAfterPicker: MutableState<Int?>,
    private val showItemPicker: MutableState<Boolean>,
    private val orderState: State<NewOrderUiState>,
    private val editRowIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        if (isPurchaseDoc) {
            pickerInitialItemId.value = row.item.id
            replaceRowIndexAfterPicker.value = index
            showItemPicker.value = true
        } else if (stornoLotsFlow) {
            pickerInitialItemId.value = row.item.id
            replaceRowIndexAfterPicker.value = index
            showItemPicker.value = true
        } else if (isRevisionDoc) {
            pickerInitialItemId.value = row.item.id
            replaceRowIndexAfterPicker.value = index
            showItemPicker.value = true
        } else if (isTransferRequestDoc) {
            pickerInitialItemId.value = row.item.id
            replaceRowIndexAfterPicker.value = index
            showItemPicker.value = true
        } else if (orderState.value.workMode == 4) {
            pickerInitialItemId.value = row.item.id
            replaceRowIndexAfterPicker.value = index
            showItemPicker.value = true
        } else {
            // Reaching this branch means every picker case was false, for example a plain sale in
            // a work mode other than 4.
            editRowIndex.value = index
        }
    }
}
