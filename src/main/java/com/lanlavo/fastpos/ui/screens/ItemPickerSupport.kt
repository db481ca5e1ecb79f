package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.widget.EditText
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.StoreDTO
import com.lanlavo.fastpos.ui.components.refocusHardwareScanField
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.util.StoreQuantityRules
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The item picker's form state accessors and its "add" step (performQuickAdd).

/** The picker's report of one line: item, quantity, price, discount, lot (id, expiry, production, serial), list price, place, sale price, markup, trade discount, delivery total. */
typealias ItemPickerSelection = (ItemDTO, Double, Double, Double, String, Int, String?, String?, String?, Double?, String?, Double, Double, Double, Double) -> Unit

internal fun readSelectedItem(state: MutableState<ItemDTO?>): ItemDTO? = state.value

internal fun writeSelectedItem(state: MutableState<ItemDTO?>, item: ItemDTO?) {
    state.value = item
}

internal fun writePrice(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeQuantity(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

internal fun writeLineDiscount(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

internal fun writePurchaseLot(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writePurchaseExpiry(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

internal fun writePurchaseProduction(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

internal fun writePurchaseSerial(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writePurchaseLocation(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeSalePriceText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readSalePriceText(state: MutableState<String>): String = state.value

internal fun writeSalesMarkupText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeLotSelectionError(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun rowEditQtyHasFocus(state: MutableState<Boolean>): Boolean = state.value

internal fun rowEditQtyText(state: MutableState<TextFieldValue>): TextFieldValue = state.value

internal fun setRowEditQtyText(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

/** The picker's search, kept in step with the document's search field that opened it. */
internal fun setSearchQuery(
    forcedSearchQuery: String,
    onForcedSearchQueryChange: (String) -> Unit,
    searchQuery: MutableState<String>,
    value: String,
) {
    searchQuery.value = value
    if (value != forcedSearchQuery) onForcedSearchQueryChange(value)
}

/** Prices: two decimals, or fewer when they are zeros (12.5, 3). */
internal fun formatPriceCompact(v: Double): String =
    String.format(Locale.US, "%.4f", v).trimEnd('0').trimEnd('.').ifEmpty { "0" }

internal fun formatPrice2(v: Double): String = String.format(Locale.US, "%.2f", v)

internal fun catalogSalePriceForObject(objectPriceGroup: Int, item: ItemDTO): Double =
    item.catalogSalePriceForObjectPriceGroup(objectPriceGroup)

/** Markup of the sale price over the cost, in %; empty when either is missing. */
internal fun recomputeMarkupFromPrices(salesMarkupText: MutableState<String>, costText: String, saleText: String) {
    val cost = costText.replace(',', '.').toDoubleOrNull()
    val sale = saleText.replace(',', '.').toDoubleOrNull()
    salesMarkupText.value = if (cost == null || sale == null || cost <= 0.0) "" else formatPrice2((sale / cost - 1.0) * 100.0)
}

/** A purchase form starts with no trade discount and the total of one piece at the list price. */
internal fun initDeliveryHelpers(
    tradeDiscountText: MutableState<String>,
    price: MutableState<String>,
    quantity: MutableState<TextFieldValue>,
    deliveryTotalText: MutableState<String>,
    listPriceText: String,
) {
    tradeDiscountText.value = "0"
    price.value = listPriceText
    val q = quantity.value.text.replace(',', '.').toDoubleOrNull() ?: 0.0
    val p = listPriceText.toDoubleOrNull() ?: 0.0
    deliveryTotalText.value = formatPrice2(q * p)
}

/** A storno of an item the object stocks in lots it doesn't list: the lot is typed in by hand. */
internal fun stornoManualLotFieldsForItem(
    isStornoCreditFlow: Boolean,
    lotsSupportedByConfig: Boolean,
    effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>,
    itemId: Int,
): Boolean = isStornoCreditFlow && lotsSupportedByConfig && effectiveStoreLotsByItem[itemId].isNullOrEmpty()

private fun String.toAmountOrNull(): Double? = replace(',', '.').trim().toDoubleOrNull()

/** The lots of the item in the order a sale takes them: earliest expiry first. */
internal fun saleLotsInOrder(lots: List<StoreDTO>): List<StoreDTO> =
    StoreQuantityRules.orderLotsQuarantineLast(lots) { l ->
        l.sortedWith(
            ThenByPriceComparator(ThenByLotIdComparator<StoreDTO>(ThenByLotComparator(EndDateComparator<StoreDTO>()))),
        )
    }

/**
 * "Добави" of the picker's form: reports the line (a sale from lots spreads the quantity over them,
 * earliest expiry first), shows what was added, empties the form and the search, and gives the
 * search field back to the scanner.
 */
internal fun performQuickAdd(
    item: ItemDTO,
    itemPrice: Double,
    isTransferRequestFlow: Boolean,
    isPurchaseFlow: Boolean,
    lotPolicyMode: Int,
    relaxSaleStockListFilter: Boolean,
    isRevisionFlow: Boolean,
    isStornoCreditFlow: Boolean,
    storeItems: Map<Int, Double>,
    selectedRows: List<OrderRow>,
    maxLineDiscountPercent: Double,
    onItemSelected: ItemPickerSelection,
    initialEditRow: OrderRow?,
    lotSelectionError: MutableState<String?>,
    searchFilterLocked: MutableState<Boolean>,
    preserveSearchAfterNextAdd: MutableState<Boolean>,
    addedMessage: MutableState<String?>,
    selectedItem: MutableState<ItemDTO?>,
    revisionWeightCountedTotal: MutableState<Double>,
    quantity: MutableState<TextFieldValue>,
    price: MutableState<String>,
    lineDiscount: MutableState<TextFieldValue>,
    barcodeAmbiguousIds: MutableState<Set<Int>>,
    forcedSearchQuery: String,
    onForcedSearchQueryChange: (String) -> Unit,
    searchQuery: MutableState<String>,
    searchHardwareEditText: MutableState<EditText?>,
    scope: CoroutineScope,
    hasAnyScanner: Boolean,
    context: Context,
    searchFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    searchKeyboardSuppressKey: MutableState<Int>,
    pendingProgrammaticFocus: MutableState<Boolean>,
    purchaseLot: MutableState<String>,
    purchaseExpiry: MutableState<TextFieldValue>,
    purchaseProduction: MutableState<TextFieldValue>,
    purchaseSerial: MutableState<String>,
    purchaseLocation: MutableState<String>,
    pendingRevisionNewLot: MutableState<RevisionNewLotDraft?>,
    salePriceText: MutableState<String>,
    salesMarkupText: MutableState<String>,
    tradeDiscountText: MutableState<String>,
    deliveryTotalText: MutableState<String>,
    deliveryListPrice: MutableState<Double>,
    isManualLotPolicy: Boolean,
    lotsSupportedByConfig: Boolean,
    effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>,
) {
    val qty = quantity.value.text.toAmountOrNull()
    if (qty == null || qty <= 0.0) {
        writeLotSelectionError(lotSelectionError, "Въведете количество.")
        return
    }
    val unitPrice = price.value.toAmountOrNull()?.takeIf { it >= 0.0 } ?: itemPrice
    val discount = (lineDiscount.value.text.toAmountOrNull() ?: 0.0).coerceIn(0.0, maxLineDiscountPercent)
    val listPrice = deliveryListPrice.value.takeIf { isPurchaseFlow }
    val salePrice = salePriceText.value.toAmountOrNull() ?: 0.0
    val markup = salesMarkupText.value.toAmountOrNull() ?: 0.0
    val tradeDiscount = tradeDiscountText.value.toAmountOrNull() ?: 0.0
    val deliveryTotal = deliveryTotalText.value.toAmountOrNull() ?: 0.0
    val manualLot = isPurchaseFlow || isRevisionFlow || isManualLotPolicy ||
        stornoManualLotFieldsForItem(isStornoCreditFlow, lotsSupportedByConfig, effectiveStoreLotsByItem, item.id)
    val lots = effectiveStoreLotsByItem[item.id].orEmpty()
    if (!manualLot && !isTransferRequestFlow && lotsSupportedByConfig && StoreQuantityRules.isLotTrackedWorkMode(lotPolicyMode) &&
        lots.any { !StoreQuantityRules.isNaLotName(it.lot) }
    ) {
        // What the other lines of the document already take from each lot is not there any more.
        val others = selectedRows.filter { it.item.id == item.id && it !== initialEditRow }
        var left = qty
        val parts = mutableListOf<Pair<StoreDTO, Double>>()
        for (lot in saleLotsInOrder(lots)) {
            if (left <= 1e-9) break
            val key = StoreQuantityRules.storeLotIdentityKey(lot)
            val used = others.filter { StoreQuantityRules.storeLotIdentityKey(it.lotId, it.lot, it.priceIn) == key }.sumOf { it.quantity }
            val take = minOf(left, availableQtyForStoreLot(lot, used))
            if (take > 1e-9) {
                parts += lot to take
                left -= take
            }
        }
        if (left > 1e-9 && !relaxSaleStockListFilter) {
            writeLotSelectionError(lotSelectionError, "Няма достатъчна наличност по партиди (липсват ${formatPriceCompact(left)}).")
            return
        }
        if (left > 1e-9) {
            // A relaxed stock list sells past the lots: the rest goes on the last lot taken.
            val last = parts.lastOrNull()
            if (last != null) parts[parts.lastIndex] = last.first to last.second + left
            else parts += saleLotsInOrder(lots).first() to left
        }
        parts.forEach { (lot, q) ->
            onItemSelected(
                item, q, unitPrice, discount, lot.lot ?: "NA", lot.lotId ?: 1, lot.endDate, lot.productionDate,
                lot.serialNumber, listPrice, lot.storageLocation, salePrice, markup, tradeDiscount, deliveryTotal,
            )
        }
    } else {
        onItemSelected(
            item, qty, unitPrice, discount,
            if (manualLot) purchaseLot.value.trim().ifEmpty { "NA" } else "NA",
            1,
            purchaseExpiry.value.text.trim().ifEmpty { null },
            purchaseProduction.value.text.trim().ifEmpty { null },
            purchaseSerial.value.trim().ifEmpty { null },
            listPrice,
            purchaseLocation.value.trim().ifEmpty { null },
            salePrice, markup, tradeDiscount, deliveryTotal,
        )
    }
    addedMessage.value = "Добавено: ${item.name} — ${formatPriceCompact(qty)} ${item.measure?.trim().orEmpty()}".trim()
    writeLotSelectionError(lotSelectionError, null)
    selectedItem.value = null
    quantity.value = TextFieldValue("1", TextRange(0, 1))
    lineDiscount.value = TextFieldValue("0", TextRange(1))
    revisionWeightCountedTotal.value = 0.0
    pendingRevisionNewLot.value = null
    barcodeAmbiguousIds.value = emptySet()
    // A locked filter (or a scan that asked for it) keeps the list for the next line.
    if (!searchFilterLocked.value && !preserveSearchAfterNextAdd.value) {
        setSearchQuery(forcedSearchQuery, onForcedSearchQueryChange, searchQuery, "")
    }
    preserveSearchAfterNextAdd.value = false
    if (hasAnyScanner) {
        // The scanner types into the search field: it takes the focus back, without the keyboard.
        searchKeyboardSuppressKey.value += 1
        pendingProgrammaticFocus.value = true
        scope.launch {
            delay(80)
            keyboardController?.hide()
            val edit = searchHardwareEditText.value
            if (edit != null) refocusHardwareScanField(context, edit) else runCatching { searchFocusRequester.requestFocus() }
        }
    }
}
