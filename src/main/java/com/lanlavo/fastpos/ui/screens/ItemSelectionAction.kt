/*
 * Acts as the no-argument callback that runs when an item is picked, so it can be passed wherever
 * a () -> Unit is expected. In selection-only mode it hands the item straight to onItemSelected.
 * Otherwise it loads the item into the shared editor states: the selected item, price, quantity,
 * discount, lot fields and sale price fields. A line reopened for the same item keeps its entered
 * fields instead of having them reset.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.StoreDTO
import com.lanlavo.fastpos.ui.viewmodel.OrderRow

/**
 * Every state holder is captured at construction, so each invoke writes into the same shared
 * editor state.
 */
internal class ItemSelectionAction(
    private val selectionOnlyMode: Boolean,
    private val onItemSelected: ItemPickerSelection,
    private val item: ItemDTO,
    private val autoCloseOnSubmit: Boolean,
    private val onDismiss: () -> Unit,
    private val isPurchaseFlow: Boolean,
    private val isRevisionFlow: Boolean,
    private val isStornoCreditFlow: Boolean,
    private val initialEditRow: OrderRow?,
    private val itemPrice: Double,
    private val showSalePriceFields: Boolean,
    private val selectedItemState: MutableState<ItemDTO?>,
    private val priceState: MutableState<String>,
    private val quantityState: MutableState<TextFieldValue>,
    private val lineDiscountState: MutableState<TextFieldValue>,
    private val purchaseLotState: MutableState<String>,
    private val purchaseExpiryState: MutableState<TextFieldValue>,
    private val purchaseProductionState: MutableState<TextFieldValue>,
    private val purchaseSerialState: MutableState<String>,
    private val purchaseLocationState: MutableState<String>,
    private val lotsSupportedByConfig: Boolean,
    private val effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>,
    private val tradeDiscountTextState: MutableState<String>,
    private val deliveryTotalTextState: MutableState<String>,
    private val objectPriceGroup: Int,
    private val salePriceTextState: MutableState<String>,
    private val salesMarkupTextState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (selectionOnlyMode) {
            // Passes the item with fixed values (zeros, the text "NA", 1 and nulls) and reads
            // nothing from the editor states.
            onItemSelected(
                item,
                0.0,
                0.0,
                0.0,
                "NA",
                1,
                null,
                null,
                null,
                null,
                null,
                0.0,
                0.0,
                0.0,
                0.0
            )
            if (autoCloseOnSubmit) onDismiss()
            // The early return keeps selection-only mode from touching any editor state.
            return
        }
        // Re-opening an edited line for the same item keeps its quantity, discount and lot fields.
        val isReopenFlowForSameItem = (isPurchaseFlow || isRevisionFlow || isStornoCreditFlow) &&
            initialEditRow != null &&
            initialEditRow.item.id == item.id &&
            (readSelectedItem(selectedItemState)?.id == item.id)

        // This write must follow the reopen check, which compares against the previously selected
        // item; done earlier, the check would pass whenever initialEditRow matches.
        writeSelectedItem(selectedItemState,item)
        writePrice(priceState,formatPriceCompact(itemPrice))
        if (!isReopenFlowForSameItem) {
            // TextRange(0, 1) selects the whole "1", so typing replaces it, while the discount "0"
            // gets a caret after the digit.
            writeQuantity(quantityState,TextFieldValue("1", TextRange(0, 1)))
            writeLineDiscount(lineDiscountState,TextFieldValue("0", TextRange(1)))
            // Purchase and revision flows clear all five lot fields; storno credit clears them
            // only when stornoManualLotFieldsForItem returns true for this item.
            if (isPurchaseFlow || isRevisionFlow) {
                writePurchaseLot(purchaseLotState,"")
                writePurchaseExpiry(purchaseExpiryState,TextFieldValue("", TextRange.Zero))
                writePurchaseProduction(purchaseProductionState,TextFieldValue("", TextRange.Zero))
                writePurchaseSerial(purchaseSerialState,"")
                writePurchaseLocation(purchaseLocationState,"")
            } else if (stornoManualLotFieldsForItem(isStornoCreditFlow, lotsSupportedByConfig, effectiveStoreLotsByItem, item.id)) {
                writePurchaseLot(purchaseLotState,"")
                writePurchaseExpiry(purchaseExpiryState,TextFieldValue("", TextRange.Zero))
                writePurchaseProduction(purchaseProductionState,TextFieldValue("", TextRange.Zero))
                writePurchaseSerial(purchaseSerialState,"")
                writePurchaseLocation(purchaseLocationState,"")
            }
        }
        // Called after the price and quantity writes, and given the same compact price text
        // directly.
        if (isPurchaseFlow) initDeliveryHelpers(tradeDiscountTextState,priceState,quantityState,deliveryTotalTextState, formatPriceCompact(itemPrice))
        if (showSalePriceFields) {
            // A sale price of 0.0 or less leaves the field empty instead of formatting a zero.
            val sp = catalogSalePriceForObject(objectPriceGroup, item)
            writeSalePriceText(salePriceTextState, if (sp > 0.0) formatPrice2(sp) else "")
            // Markup is recomputed from the item price text and the sale price text just written,
            // which may be empty.
            recomputeMarkupFromPrices(salesMarkupTextState,formatPriceCompact(itemPrice), readSalePriceText(salePriceTextState))
        } else {
            // Clearing both texts keeps sale values from a previously picked item from lingering.
            writeSalePriceText(salePriceTextState,"")
            writeSalesMarkupText(salesMarkupTextState,"")
        }
    }
}
