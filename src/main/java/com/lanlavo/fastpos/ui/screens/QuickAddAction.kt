/*
 * Packages the full input of one quick-add of an item as a no-argument function object, so a UI
 * element can hold it as its click handler and trigger the add later. The class only stores its
 * constructor arguments. When invoked, it hands each one unchanged to performQuickAdd, which does
 * the actual work. Plain values are fixed when the object is built. The MutableState holders are
 * shared with the screen, so anything performQuickAdd writes into them is visible there.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.widget.EditText
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.StoreDTO
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import kotlinx.coroutines.CoroutineScope

/**
 * The parameters come in two kinds. Booleans, numbers, strings, lists, maps and flags such as
 * isPurchaseFlow or lotPolicyMode are taken once here and kept, so a change in the surrounding
 * flow only takes effect through a new instance. The MutableState fields keep only the holders, so
 * performQuickAdd sees their values as they are at the moment of the click, not at construction.
 * keyboardController and initialEditRow may be null and are passed on as they are.
 */
internal class QuickAddAction(
    private val item: ItemDTO,
    private val itemPrice: Double,
    private val isTransferRequestFlow: Boolean,
    private val isPurchaseFlow: Boolean,
    private val lotPolicyMode: Int,
    private val relaxSaleStockListFilter: Boolean,
    private val isRevisionFlow: Boolean,
    private val isStornoCreditFlow: Boolean,
    private val storeItems: Map<Int, Double>,
    private val selectedRows: List<OrderRow>,
    private val maxLineDiscountPercent: Double,
    private val onItemSelected: ItemPickerSelection,
    private val initialEditRow: OrderRow?,
    private val lotSelectionError: MutableState<String?>,
    private val searchFilterLocked: MutableState<Boolean>,
    private val preserveSearchAfterNextAdd: MutableState<Boolean>,
    private val addedMessage: MutableState<String?>,
    private val selectedItem: MutableState<ItemDTO?>,
    private val revisionWeightCountedTotal: MutableState<Double>,
    private val quantity: MutableState<TextFieldValue>,
    private val price: MutableState<String>,
    private val lineDiscount: MutableState<TextFieldValue>,
    private val barcodeAmbiguousIds: MutableState<Set<Int>>,
    private val forcedSearchQuery: String,
    private val onForcedSearchQueryChange: (String) -> Unit,
    private val searchQuery: MutableState<String>,
    private val searchHardwareEditText: MutableState<EditText?>,
    private val scope: CoroutineScope,
    private val hasAnyScanner: Boolean,
    private val context: Context,
    private val searchFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val searchKeyboardSuppressKey: MutableState<Int>,
    private val pendingProgrammaticFocus: MutableState<Boolean>,
    private val purchaseLot: MutableState<String>,
    private val purchaseExpiry: MutableState<TextFieldValue>,
    private val purchaseProduction: MutableState<TextFieldValue>,
    private val purchaseSerial: MutableState<String>,
    private val purchaseLocation: MutableState<String>,
    private val pendingRevisionNewLot: MutableState<RevisionNewLotDraft?>,
    private val salePriceText: MutableState<String>,
    private val salesMarkupText: MutableState<String>,
    private val tradeDiscountText: MutableState<String>,
    private val deliveryTotalText: MutableState<String>,
    private val deliveryListPrice: MutableState<Double>,
    private val isManualLotPolicy: Boolean,
    private val lotsSupportedByConfig: Boolean,
    private val effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>
) : () -> Unit {
    // Returns Unit, matching the () -> Unit it implements, so performQuickAdd can report back only
    // through side effects. Examples are writes to the passed MutableState holders, calls to
    // onItemSelected or onForcedSearchQueryChange, or work started in scope.
    override fun invoke() {
        // Each argument is passed by name under the same name as its field, so reordering
        // performQuickAdd's parameters does not affect this call. Renaming a parameter there, or
        // adding a required one, means changing both the constructor and this list.
        performQuickAdd(
            item = item,
            itemPrice = itemPrice,
            isTransferRequestFlow = isTransferRequestFlow,
            isPurchaseFlow = isPurchaseFlow,
            lotPolicyMode = lotPolicyMode,
            relaxSaleStockListFilter = relaxSaleStockListFilter,
            isRevisionFlow = isRevisionFlow,
            isStornoCreditFlow = isStornoCreditFlow,
            storeItems = storeItems,
            selectedRows = selectedRows,
            maxLineDiscountPercent = maxLineDiscountPercent,
            onItemSelected = onItemSelected,
            initialEditRow = initialEditRow,
            lotSelectionError = lotSelectionError,
            searchFilterLocked = searchFilterLocked,
            preserveSearchAfterNextAdd = preserveSearchAfterNextAdd,
            addedMessage = addedMessage,
            selectedItem = selectedItem,
            revisionWeightCountedTotal = revisionWeightCountedTotal,
            quantity = quantity,
            price = price,
            lineDiscount = lineDiscount,
            barcodeAmbiguousIds = barcodeAmbiguousIds,
            forcedSearchQuery = forcedSearchQuery,
            onForcedSearchQueryChange = onForcedSearchQueryChange,
            searchQuery = searchQuery,
            searchHardwareEditText = searchHardwareEditText,
            scope = scope,
            hasAnyScanner = hasAnyScanner,
            context = context,
            searchFocusRequester = searchFocusRequester,
            keyboardController = keyboardController,
            searchKeyboardSuppressKey = searchKeyboardSuppressKey,
            pendingProgrammaticFocus = pendingProgrammaticFocus,
            purchaseLot = purchaseLot,
            purchaseExpiry = purchaseExpiry,
            purchaseProduction = purchaseProduction,
            purchaseSerial = purchaseSerial,
            purchaseLocation = purchaseLocation,
            pendingRevisionNewLot = pendingRevisionNewLot,
            salePriceText = salePriceText,
            salesMarkupText = salesMarkupText,
            tradeDiscountText = tradeDiscountText,
            deliveryTotalText = deliveryTotalText,
            deliveryListPrice = deliveryListPrice,
            isManualLotPolicy = isManualLotPolicy,
            lotsSupportedByConfig = lotsSupportedByConfig,
            effectiveStoreLotsByItem = effectiveStoreLotsByItem
        )
    }
}
