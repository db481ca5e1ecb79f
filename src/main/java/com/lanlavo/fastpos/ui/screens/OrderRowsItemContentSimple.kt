/*
 * Renders one order row with a fixed card setup: no cost price editing, no revision glyph,
 * consignment columns always shown and interactions always on. The discount cap, delivery tick and
 * partner marker come from the shared state, the same way as in the movable variant. Picking an
 * item only sets the picker's initial item, the row to replace and the picker's visibility.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/**
 * No document-type flags are taken, so every row gets the same card configuration whatever the
 * kind of document.
 */
internal class OrderRowsItemContentSimple(
    private val items: List<OrderRow>,
    private val deliveredQtyByGoodId: Map<*, *>,
    private val documentPriceEditAllowed: Boolean,
    private val stateDelegate: State<NewOrderUiState>,
    private val pickerInitialItemIdDelegate: MutableState<Int?>,
    private val replaceRowIndexAfterPickerDelegate: MutableState<Int?>,
    private val showItemPickerDelegate: MutableState<Boolean>,
    private val viewModel: OrdersViewModel,
    private val editRowIndexDelegate: MutableState<Int?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // No key block wraps this card, so the id-and-index keying of the movable variant does not
        // apply here.
        val row = items[index]
        // An empty request map yields DeliveryQtyTick.None without looking at the delivered
        // quantities.
        val documentComparisonDeliveryTick =
            if (stateDelegate.value.requestComparisonQtyByGoodId.isEmpty()) {
                DeliveryQtyTick.None
            } else {
                deliveryQtyTickForGood(
                    goodId = row.item.id,
                    deliveredQtyByGoodId = deliveredQtyByGoodId,
                    requestQtyByGoodId = stateDelegate.value.requestComparisonQtyByGoodId
                )
            }
        val iCan = OrdersViewModel.hasFreePriceRights(stateDelegate.value.currentUserLevel)
        // A user with free price rights gets 100.0; otherwise the state's maxDiscountPercent is
        // passed through unchanged.
        val discCap = if (iCan) 100.0 else stateDelegate.value.maxDiscountPercent
        // showSalePickupRequested and onChange keep their defaults here
        NewOrderRowCard(
            orderNumber = index + 1,
            row = row,
            documentDiscountPercent = stateDelegate.value.documentDiscountPercent,
            maxDiscountPercent = discCap,
            allowCostPriceEdit = false,
            allowPriceEditOverride = documentPriceEditAllowed,
            showCostPrices = stateDelegate.value.showCostPrices,
            deliveryQtyTick = documentComparisonDeliveryTick,
            revisionLineGlyph = RevisionLineGlyph.None,
            purchaseRevisionEditGrid = false,
            saleConsignmentCol = true,
            saleConsignmentSnoCell = true,
            partnerLineMarker = stateDelegate.value.partnerItemMarkers[row.item.id],
            interactionsEnabled = true,
            onSelectItem = remember(
                stateDelegate,
                pickerInitialItemIdDelegate,
                row,
                replaceRowIndexAfterPickerDelegate,
                index,
                showItemPickerDelegate
            ) {
                {
                    // Only the three picker states change here; unlike the movable variant's
                    // selection callback, this one leaves editRowIndexDelegate untouched.
                    pickerInitialItemIdDelegate.value = row.item.id
                    replaceRowIndexAfterPickerDelegate.value = index
                    showItemPickerDelegate.value = true
                }
            },
            onRemove = remember(viewModel, index) {
                { viewModel.removeRow(index) }
            }
        )
    }
}
