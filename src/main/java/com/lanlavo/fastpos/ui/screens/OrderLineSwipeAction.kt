/*
 * Handles a swipe on an order line by copying it into the current document as a new row, with
 * different handling per document kind. Storno credit and purchase documents are checked first and
 * return early. Other documents first need a selected partner, or a destination location for
 * transfers, before a sale row is added. Each path calls a view-model method that returns a row
 * index or a negative code. When the picker is opened, the three shared picker states are set so
 * that its result replaces the new row.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

internal class OrderLineSwipeAction(
    private val isStornoCreditDoc: Boolean,
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val stornoLotsFlow: Boolean,
    private val isPurchaseDoc: Boolean,
    private val isTransferDoc: Boolean,
    private val itemsById: Map<Int, ItemDTO>,
    private val pickerInitialItemId: MutableState<Int?>,
    private val replaceRowIndexAfterPicker: MutableState<Int?>,
    private val showItemPicker: MutableState<Boolean>,
    private val orderState: State<NewOrderUiState>,
) : (OperationDTO) -> Unit {
    override fun invoke(line: OperationDTO) {
        if (isStornoCreditDoc) {
            val idx = viewModel.addStornoRowFromSaleSwipe(line)
            // A result of -2 means the returnable quantity is used up. Other negative results end
            // this branch with no message.
            if (idx == -2) {
                Toast.makeText(
                        context,
                        "Количеството за връщане е изчерпано.",
                        Toast.LENGTH_SHORT,
                    )
                    .show()
            } else if (idx >= 0 && stornoLotsFlow) {
                // The picker opens only when the lot flow is on. Without it a non-negative index
                // just leaves the added row as is. The item and target row are set before the show
                // flag so the picker opens with both in place.
                pickerInitialItemId.value = line.itemId
                replaceRowIndexAfterPicker.value = idx
                showItemPicker.value = true
            }
            return
        }
        if (isPurchaseDoc) {
            // A line missing its item id or quantity is dropped with no message.
            val itemId = line.itemId ?: return
            val qty = line.quantity ?: return
            // Notes that are blank or only whitespace become null, so "  " is passed as no note.
            val note = line.note?.trim()?.takeIf { it.isNotEmpty() }
            val idx = viewModel.addPurchaseRowFromRequestSwipe(itemId, qty, note)
            // Every negative index on this path gets the same not-in-list or zero-quantity
            // message.
            if (idx < 0) {
                Toast.makeText(
                        context,
                        "Стоката не е в списъка или количеството е нулево.",
                        Toast.LENGTH_SHORT,
                    )
                    .show()
            } else {
                pickerInitialItemId.value = itemId
                replaceRowIndexAfterPicker.value = idx
                showItemPicker.value = true
            }
            return
        }
        // Both checks read the current state value at swipe time, so choosing a partner or
        // destination afterwards makes the next swipe pass.
        if (!isTransferDoc && orderState.value.selectedPartner == null) {
            Toast.makeText(context, "Избери клиент преди добавяне.", Toast.LENGTH_SHORT).show()
            return
        }
        if (isTransferDoc && orderState.value.transferDestinationLocation == null) {
            Toast.makeText(
                    context,
                    "Избери обект (целеви) преди добавяне.",
                    Toast.LENGTH_SHORT,
                )
                .show()
            return
        }
        // A missing item id ends silently, and only after the partner or destination check has
        // passed.
        val itemId = line.itemId ?: return
        val idx = viewModel.addSaleRowFromOrderSwipe(line)
        if (idx >= 0) {
            pickerInitialItemId.value = itemId
            replaceRowIndexAfterPicker.value = idx
            showItemPicker.value = true
        } else if (idx == -2) {
            val name =
                line.itemName
                    ?: itemsById[itemId]?.name
                    ?: "Стока $itemId"
            Toast.makeText(
                    context,
                    "„${name.trim()}“ няма наличност на склада и не може да се добави от поръчката.",
                    Toast.LENGTH_LONG,
                )
                .show()
        } else {
            // Any other negative code gets the generic message.
            Toast.makeText(
                    context,
                    "Стоката не е в списъка или количеството е нулево.",
                    Toast.LENGTH_SHORT,
                )
                .show()
        }
    }
}
