/*
 * Renders one order row inside a lazy list and sets up the card from the document-type flags and
 * the current UI state. The card sits in a key block built from the item id and the position. Row
 * edits and removals go straight to the view model by index. Picking a replacement item only
 * writes the picker and edit-index states that the caller passed in.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/**
 * The list and the flags are fixed when the object is built, but stateDelegate is read again on
 * each call, so the state's current value drives the card.
 */
internal class OrderRowsItemContentMovable(
    private val items: List<OrderRow>,
    private val deliveredQtyByGoodId: Map<*, *>,
    private val isTransferDoc: Boolean,
    private val isRevisionDoc: Boolean,
    private val isTransferRequestDoc: Boolean,
    private val documentPriceEditAllowed: Boolean,
    private val isSaleLikeDoc: Boolean,
    private val isSaleDoc: Boolean,
    private val isPosDoc: Boolean,
    private val isPurchaseDoc: Boolean,
    private val isStornoCreditDoc: Boolean,
    private val stornoLoadedFromSale: Boolean,
    private val stornoLotsFlow: Boolean,
    private val viewModel: OrdersViewModel,
    private val pickerInitialItemIdDelegate: MutableState<Int?>,
    private val replaceRowIndexAfterPickerDelegate: MutableState<Int?>,
    private val showItemPickerDelegate: MutableState<Boolean>,
    private val stateDelegate: State<NewOrderUiState>,
    private val editRowIndexDelegate: MutableState<Int?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val row = items[index]
        // Keying on both the id and the index gives each slot its own identity, so the row's
        // remembered callbacks are rebuilt when the same good moves to another position.
        key(row.item.id, index) {
            // When there are no request quantities, the per-good comparison is skipped and the row
            // shows DeliveryQtyTick.None.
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
            // Users with free price rights get a ceiling of 100 percent, so the discount can cover
            // the whole price; everyone else is capped at the state's maxDiscountPercent.
            val discCap = if (iCan) 100.0 else stateDelegate.value.maxDiscountPercent
            // Transfer, revision and transfer-request documents all use the transfer line layout,
            // which is what turns on cost price editing below.
            val isTransferLineUi = isTransferDoc || isRevisionDoc || isTransferRequestDoc
            // Row numbers are 1-based, so index 0 shows as 1. Interactions are on for sale, POS
            // and purchase documents, and for storno credit only when it was not loaded from a
            // sale.
            NewOrderRowCard(
                orderNumber = index + 1,
                row = row,
                documentDiscountPercent = stateDelegate.value.documentDiscountPercent,
                maxDiscountPercent = discCap,
                allowCostPriceEdit = isTransferLineUi,
                allowPriceEditOverride = documentPriceEditAllowed,
                showCostPrices = stateDelegate.value.showCostPrices,
                deliveryQtyTick = documentComparisonDeliveryTick,
                revisionLineGlyph = revisionLineGlyph(row, isRevisionDoc),
                purchaseRevisionEditGrid = isRevisionDoc,
                saleConsignmentCol = isSaleLikeDoc,
                saleConsignmentSnoCell = isSaleLikeDoc,
                partnerLineMarker = stateDelegate.value.partnerItemMarkers[row.item.id],
                interactionsEnabled =
                    isSaleDoc || isPosDoc || isPurchaseDoc || (isStornoCreditDoc && !stornoLoadedFromSale),
                showSalePickupRequested = stornoLotsFlow,
                onChange = remember(viewModel, index) {
                    { updated -> viewModel.updateRow(index, updated) }
                },
                onSelectItem = remember(
                    isPurchaseDoc,
                    pickerInitialItemIdDelegate,
                    row,
                    replaceRowIndexAfterPickerDelegate,
                    index,
                    showItemPickerDelegate,
                    stornoLotsFlow,
                    isRevisionDoc,
                    isTransferRequestDoc,
                    stateDelegate
                ) {
                    {
                        // The picker opens preset to this row's item and records which row gets
                        // replaced once an item is chosen.
                        pickerInitialItemIdDelegate.value = row.item.id
                        replaceRowIndexAfterPickerDelegate.value = index
                        showItemPickerDelegate.value = true
                        val openStornoLinesTab =
                            isPurchaseDoc ||
                                (stornoLotsFlow && (isRevisionDoc || isTransferRequestDoc))
                        // A negative value flags the storno lines tab and still carries the row.
                        // Index 0 becomes -1 and index 3 becomes -4, so the row is -value - 1, and
                        // no encoded value can equal a real index.
                        editRowIndexDelegate.value =
                            if (openStornoLinesTab) -index - 1 else index
                    }
                },
                onRemove = remember(viewModel, index) {
                    { viewModel.removeRow(index) }
                }
            )
        }
    }
}
