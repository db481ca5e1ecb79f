/*
 * Gives the document screen its state accessors and the scan, picker and back-press steps that its
 * parts share; each takes the screen's holders as parameters and owns none. A scan ends in
 * applyRevisionTemplateHit or reportRevisionBarcodeNoMatch. A template hit is added as a row when
 * the view model accepts it, otherwise the picker opens on the item. A miss shows a message and
 * sends focus back to the quick-scan field. Opening the picker hides the keyboard and clears focus
 * at once, then sets the picker flags a moment later. A back press closes the innermost open layer
 * first; only then does it save the draft and leave, guarded against a second press.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.widget.EditText
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.NavController
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.ui.components.refocusQuickScanField
import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.util.popBackStackSafe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The document screen's state accessors and scan, picker and back helpers that its parts call.

internal fun readUiState(state: State<NewOrderUiState>): NewOrderUiState = state.value

internal fun readDraftRestoreAttempted(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDraftRestoreAttempted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setPosItemSearch(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun isPosScanSuspendAutoFocus(state: MutableState<Boolean>): Boolean = state.value

internal fun setPosScanSuspendAutoFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPendingCameraBarcode(state: MutableState<String?>): String? = state.value

internal fun writePendingCameraBarcode(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Delegates to normalizeBarcodeScanInput, so every scan path here cleans its input the same way.
 */
internal fun normalizeScanInput(s: String): String = normalizeBarcodeScanInput(s)

/** A POS line at the object's price: the item's plain row grows by [quantity], else a new row. */
internal fun addPosRowWithQuantity(viewModel: OrdersViewModel, item: ItemDTO, quantity: Double) {
    // The price is the item's catalog price for the selected location's price group, or for group
    // 0 when no location or group is set. The state is read at call time, so a later location
    // change affects only later rows.
    viewModel.addRow(item, quantity, viewModel.newOrderState.value.let { s ->
        item.catalogSalePriceForObjectPriceGroup(s.selectedLocation?.priceGroup ?: 0)
    })
}

/**
 * "Quantity 1 on scan" for this item: the document's flag, or the operation's setting (a purchase
 * only for an item not in the document yet, so a repeated scan opens the form).
 */
internal fun autoQtyOneEnabledForItem(
    autoQtyOneEnabled: Boolean,
    autoQtyOneSettingOn: Boolean,
    isPurchaseDoc: Boolean,
    viewModel: OrdersViewModel,
    itemId: Int,
): Boolean {
    // The document's own flag wins outright. With the flag off, the operation's setting being off
    // gives false.
    if (autoQtyOneEnabled) return true
    if (!autoQtyOneSettingOn) return false
    // Outside purchases the setting alone decides. In a purchase, an item already in selectedRows
    // gives false, so its second scan opens the form.
    return !isPurchaseDoc || viewModel.newOrderState.value.selectedRows.none { it.item.id == itemId }
}

/** Back to the quick-scan field after a scan, with the field emptied and the keyboard hidden. */
internal fun scheduleRevisionScanRefocus(
    isPosDoc: Boolean,
    coroutineScope: CoroutineScope,
    context: Context,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    revisionScanFocusRequester: FocusRequester,
    useHardwareQuickScanInput: Boolean,
    quickScanHardwareEditText: MutableState<EditText?>,
    revisionScanInput: MutableState<TextFieldValue>,
) {
    // POS keeps its own item-search field in focus.
    if (isPosDoc) return
    // Launched in the given scope, so the caller returns at once. The lambda passed last empties
    // the quick-scan text.
    coroutineScope.launch {
        refocusQuickScanField(
            context,
            keyboardController,
            focusManager,
            quickScanHardwareEditText.value,
            revisionScanFocusRequester,
            useHardwareQuickScanInput,
        ) { revisionScanInput.value = TextFieldValue("") }
    }
}

/** Opens the item picker on one item (its form), after the keyboard has gone. */
internal fun openRevisionItemPicker(
    coroutineScope: CoroutineScope,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    isPosDoc: Boolean,
    posScanSuspendAutoFocus: MutableState<Boolean>,
    posItemSearch: MutableState<String>,
    revisionScanInput: MutableState<TextFieldValue>,
    pickerInitialItemId: MutableState<Int?>,
    replaceRowIndexAfterPicker: MutableState<Int?>,
    showItemPicker: MutableState<Boolean>,
    itemId: Int,
) {
    // Passes the item id and no query, so the picker's search text starts empty.
    openPicker(
        coroutineScope, keyboardController, focusManager, isPosDoc, posScanSuspendAutoFocus, posItemSearch,
        revisionScanInput, pickerInitialItemId, replaceRowIndexAfterPicker, showItemPicker, itemId, null,
    )
}

/** Opens the item picker searching for [query] (several or no matches of a typed or scanned code). */
internal fun openCatalogPickerDeferred(
    coroutineScope: CoroutineScope,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    isPosDoc: Boolean,
    posScanSuspendAutoFocus: MutableState<Boolean>,
    posItemSearch: MutableState<String>,
    revisionScanInput: MutableState<TextFieldValue>,
    pickerInitialItemId: MutableState<Int?>,
    replaceRowIndexAfterPicker: MutableState<Int?>,
    showItemPicker: MutableState<Boolean>,
    query: String,
) {
    // Passes the query and no item id, so the picker opens on a search rather than on one item.
    openPicker(
        coroutineScope, keyboardController, focusManager, isPosDoc, posScanSuspendAutoFocus, posItemSearch,
        revisionScanInput, pickerInitialItemId, replaceRowIndexAfterPicker, showItemPicker, null, query,
    )
}

/**
 * Shared body of both openers. The focus steps run at once, while the picker state is set only
 * after the delay, so a caller that reads showItemPicker right after this returns still sees the
 * old value.
 */
private fun openPicker(
    coroutineScope: CoroutineScope,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    isPosDoc: Boolean,
    posScanSuspendAutoFocus: MutableState<Boolean>,
    posItemSearch: MutableState<String>,
    revisionScanInput: MutableState<TextFieldValue>,
    pickerInitialItemId: MutableState<Int?>,
    replaceRowIndexAfterPicker: MutableState<Int?>,
    showItemPicker: MutableState<Boolean>,
    itemId: Int?,
    query: String?,
) {
    // The POS search field must not take the focus back while the picker is open.
    if (isPosDoc) setPosScanSuspendAutoFocus(posScanSuspendAutoFocus, true)
    // The keyboard is hidden and focus is cleared synchronously, before the coroutine starts.
    // force clears focus even where a focused element would hold on to it.
    keyboardController?.hide()
    focusManager.clearFocus(force = true)
    coroutineScope.launch {
        // The picker opens once the scan field has let go, so its search field gets the focus.
        delay(60)
        // The picker's search starts from the POS search field; the quick-scan field is emptied.
        setPosItemSearch(posItemSearch, query.orEmpty())
        revisionScanInput.value = TextFieldValue("")
        pickerInitialItemId.value = itemId
        // A picker opened this way marks no row for replacement, which drops any pending one.
        replaceRowIndexAfterPicker.value = null
        // The visible flag is set last, after the initial item and search are in place.
        showItemPicker.value = true
    }
}

/**
 * A revision scan of a template barcode: the row is counted when the barcode gives the quantity,
 * else the item's form opens; true when the row was added.
 */
internal fun applyRevisionTemplateHit(
    viewModel: OrdersViewModel,
    autoQtyOneEnabled: Boolean,
    autoQtyOneSettingOn: Boolean,
    isPurchaseDoc: Boolean,
    coroutineScope: CoroutineScope,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    isPosDoc: Boolean,
    posScanSuspendAutoFocus: MutableState<Boolean>,
    posItemSearch: MutableState<String>,
    revisionScanInput: MutableState<TextFieldValue>,
    pickerInitialItemId: MutableState<Int?>,
    replaceRowIndexAfterPicker: MutableState<Int?>,
    showItemPicker: MutableState<Boolean>,
    state: State<NewOrderUiState>,
    th: TemplateHit,
): Boolean {
    // The per-item answer is worked out first. The template and the parsed barcode can then change
    // it.
    val autoQtyOne = effectiveAutoQtyOneForTemplateScan(
        th.template,
        th.parsed,
        autoQtyOneEnabledForItem(autoQtyOneEnabled, autoQtyOneSettingOn, isPurchaseDoc, viewModel, th.item.id),
        autoQtyOneSettingOn,
        isPurchaseDoc,
    )
    // The view model decides whether the parsed quantity, lot and expiry are enough to add the
    // row. When they are, nothing else happens here and no refocus is scheduled.
    if (viewModel.tryAutoAddRowFromTemplateScan(th.item, th.template, th.parsed.quantity, th.parsed.lot, th.parsed.expiryIso, autoQtyOne)) {
        return true
    }
    openRevisionItemPicker(
        coroutineScope, keyboardController, focusManager, isPosDoc, posScanSuspendAutoFocus, posItemSearch,
        revisionScanInput, pickerInitialItemId, replaceRowIndexAfterPicker, showItemPicker, th.item.id,
    )
    // False tells the caller that the picker was opened instead.
    return false
}

/**
 * A scan that matches no item: the message shows (once per barcode within 1.5 s, as a scanner may
 * send a code twice) and the scan field is ready again.
 */
internal fun reportRevisionBarcodeNoMatch(
    context: Context,
    barcodeNoMatchMessage: MutableState<String?>,
    revisionLastNoMatchBarcode: MutableState<String?>,
    revisionLastNoMatchAt: MutableState<Long>,
    isPosDoc: Boolean,
    coroutineScope: CoroutineScope,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    revisionScanFocusRequester: FocusRequester,
    useHardwareQuickScanInput: Boolean,
    quickScanHardwareEditText: MutableState<EditText?>,
    revisionScanInput: MutableState<TextFieldValue>,
    cleaned: String,
) {
    // The barcode and time are stored even for a repeat, so a code sent again and again stays
    // quiet. For example, misses at 0, 1000 and 2400 ms show one message, and a fourth at 4000 ms
    // shows it again.
    val now = System.currentTimeMillis()
    val repeated = revisionLastNoMatchBarcode.value == cleaned && now - revisionLastNoMatchAt.value < 1_500L
    revisionLastNoMatchBarcode.value = cleaned
    revisionLastNoMatchAt.value = now
    // Only the message is held back. The refocus below runs after every miss.
    if (!repeated) barcodeNoMatchMessage.value = "Няма стока с баркод „$cleaned“."
    scheduleRevisionScanRefocus(
        isPosDoc, coroutineScope, context, keyboardController, focusManager, revisionScanFocusRequester,
        useHardwareQuickScanInput, quickScanHardwareEditText, revisionScanInput,
    )
}

/** Back on a document: the open picker or dialog closes first, then the screen. */
internal fun handleDocumentBackPress(
    hasLinkedReferenceDocs: Boolean,
    isPosDoc: Boolean,
    isRevisionDoc: Boolean,
    requestPaneVisible: MutableState<Boolean>,
    showItemPicker: MutableState<Boolean>,
    pickerInitialItemId: MutableState<Int?>,
    replaceRowIndexAfterPicker: MutableState<Int?>,
    posScanSuspendAutoFocus: MutableState<Boolean>,
    showPartnerDialog: MutableState<Boolean>,
    showNoteDialog: MutableState<Boolean>,
    showRevisionExitConfirm: MutableState<Boolean>,
    navController: NavController,
    viewModel: OrdersViewModel,
    context: Context,
    documentBackLocked: MutableState<Boolean>,
) {
    // The order matters, and one press closes just one layer: first the picker, then the partner
    // and note dialogs, then the request pane, then the revision check, and only then leaving.
    when {
        showItemPicker.value -> {
            showItemPicker.value = false
            pickerInitialItemId.value = null
            replaceRowIndexAfterPicker.value = null
            // Undoes what openPicker set, so the POS search field may take the focus again.
            if (isPosDoc) setPosScanSuspendAutoFocus(posScanSuspendAutoFocus, false)
        }
        showPartnerDialog.value -> showPartnerDialog.value = false
        showNoteDialog.value -> showNoteDialog.value = false
        // The request pane is closed this way only when the document has linked reference
        // documents; otherwise the press falls through to the checks below.
        hasLinkedReferenceDocs && requestPaneVisible.value -> requestPaneVisible.value = false
        // A counted stock is not left by accident.
        isRevisionDoc && viewModel.newOrderState.value.selectedRows.isNotEmpty() -> showRevisionExitConfirm.value = true
        else -> popDocumentScreenBack(navController, viewModel, context, documentBackLocked)
    }
}

/** Leaves the document (its draft kept), once per press; back home when there is nothing to pop. */
internal fun popDocumentScreenBack(
    navController: NavController,
    viewModel: OrdersViewModel,
    context: Context,
    documentBackLocked: MutableState<Boolean>,
) {
    // The lock is set before anything else and is never cleared by this function, so further
    // presses are ignored while this screen stays.
    if (documentBackLocked.value) return
    documentBackLocked.value = true
    // The draft is saved before navigating, so it is written even when neither the pop nor the
    // fallback navigation succeeds.
    viewModel.saveDraft(context)
    // When there is nothing to pop, the orders route is opened with a single copy on top. A
    // navigate that throws is swallowed by runCatching.
    if (!navController.popBackStackSafe()) {
        runCatching {
            navController.navigate("orders") {
                popUpTo("orders") { inclusive = false }
                launchSingleTop = true
            }
        }
    }
}

/**
 * How the document's quantity of a good compares with the linked requests: equal, within 10 %,
 * within 30 %, or further off.
 */
internal fun deliveryQtyTickForGood(
    goodId: Int,
    deliveredQtyByGoodId: Map<*, *>,
    requestQtyByGoodId: Map<Int, Double>,
): DeliveryQtyTick {
    // A good without a request gives None. A delivered value that is missing or not a Number
    // counts as 0.
    val requested = requestQtyByGoodId[goodId] ?: return DeliveryQtyTick.None
    val delivered = (deliveredQtyByGoodId[goodId] as? Number)?.toDouble() ?: 0.0
    // A zero or near-zero request also gives None, which keeps the division below from dividing by
    // zero.
    if (requested <= 1e-9) return DeliveryQtyTick.None
    // This is the gap relative to the request. For a request of 10, a delivery of 11.5 gives 0.15,
    // which is Moderate; 9.2 gives 0.08, which is Warning; 0 gives 1.0, which is Severe.
    val off = kotlin.math.abs(delivered - requested) / requested
    return when {
        off < 1e-6 -> DeliveryQtyTick.Match
        off <= 0.10 -> DeliveryQtyTick.Warning
        off <= 0.30 -> DeliveryQtyTick.Moderate
        else -> DeliveryQtyTick.Severe
    }
}

/** A revision line's mark: counted as the stock says, counted otherwise, or a lot the stock lacks. */
internal fun revisionLineGlyph(row: OrderRow, isRevisionDoc: Boolean): RevisionLineGlyph {
    if (!isRevisionDoc) return RevisionLineGlyph.None
    // A row without a system quantity is a lot the stock lacks. Otherwise, quantities closer than
    // 1e-6 count as equal, so 2.0 against 2.0000001 ticks.
    val system = row.revisionSystemQty ?: return RevisionLineGlyph.NewLotStop
    return if (kotlin.math.abs(system - row.quantity) < 1e-6) RevisionLineGlyph.MatchTick else RevisionLineGlyph.MismatchWarn
}
