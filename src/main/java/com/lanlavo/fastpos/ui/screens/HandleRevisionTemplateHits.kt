/*
 * Adds a scanned item to the order from barcode-template matches, or lets the user choose when the
 * scan is ambiguous. Exactly one hit is applied directly, and any other count, including an empty
 * list, goes to the else branch. On a revision document the single hit goes through
 * applyRevisionTemplateHit, and the scan field is refocused only when that call returns true. On
 * other documents the view model tries to auto-add the row. If that fails, a POS document falls
 * back to a plain quantity row, while other documents open the item picker. The MutableState
 * parameters are screen state shared with the picker and refocus helpers.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.widget.EditText
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import com.lanlavo.fastpos.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Обработва съвпаденията по баркод шаблон при сканиране.
 */
internal fun handleRevisionTemplateHits(
    templateHits: List<TemplateHit>,
    isRevisionDoc: Boolean,
    isPosDoc: Boolean,
    viewModel: OrdersViewModel,
    posScanQty: Double?,
    autoQtyOneEnabled: Boolean,
    autoQtyOneSettingOn: Boolean,
    isPurchaseDoc: Boolean,
    cleaned: String,
    context: Context,
    coroutineScope: CoroutineScope,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    posScanSuspendAutoFocus: MutableState<Boolean>,
    posItemSearch: MutableState<String>,
    revisionScanInput: MutableState<TextFieldValue>,
    pickerInitialItemId: MutableState<Int?>,
    replaceRowIndexAfterPicker: MutableState<Int?>,
    showItemPicker: MutableState<Boolean>,
    state: State<NewOrderUiState>,
    revisionScanFocusRequester: FocusRequester,
    useHardwareQuickScanInput: Boolean,
    quickScanHardwareEditText: MutableState<EditText?>,
) {
    // The else branch covers zero hits as well as several, so an empty list is treated like an
    // ambiguous scan.
    if (templateHits.size == 1) {
        val th = templateHits.first()
        if (isRevisionDoc) {
            if (applyRevisionTemplateHit(
                    viewModel,
                    autoQtyOneEnabled,
                    autoQtyOneSettingOn,
                    isPurchaseDoc,
                    coroutineScope,
                    keyboardController,
                    focusManager,
                    isPosDoc,
                    posScanSuspendAutoFocus,
                    posItemSearch,
                    revisionScanInput,
                    pickerInitialItemId,
                    replaceRowIndexAfterPicker,
                    showItemPicker,
                    state,
                    th
                )
            ) {
                // Refocus happens only on success, so after a failed apply the focus is left to
                // whatever applyRevisionTemplateHit set up.
                scheduleRevisionScanRefocus(
                    isPosDoc,
                    coroutineScope,
                    context,
                    keyboardController,
                    focusManager,
                    revisionScanFocusRequester,
                    useHardwareQuickScanInput,
                    quickScanHardwareEditText,
                    revisionScanInput
                )
            }
        } else {
            val added = if (isPosDoc) {
                // A missing POS scan quantity defaults to one unit, so null gives 1.0.
                val q = posScanQty ?: 1.0
                // In POS mode the scan-screen quantity replaces the quantity parsed from the
                // barcode, and the auto-qty-one flag is always passed as true instead of being
                // derived from settings.
                if (!viewModel.tryAutoAddRowFromTemplateScan(
                        th.item,
                        th.template,
                        q,
                        th.parsed.lot,
                        th.parsed.expiryIso,
                        true
                    )
                ) {
                    // If the template-based add is rejected, the item is still added, with q but
                    // without lot or expiry.
                    addPosRowWithQuantity(viewModel, th.item, q)
                }
                // The POS path always counts as added, so a single POS hit never reaches the
                // picker below.
                true
            } else {
                // For non-POS documents the parsed quantity is used, and whether a missing
                // quantity defaults to one depends on the template, the parsed data and both
                // auto-qty settings.
                viewModel.tryAutoAddRowFromTemplateScan(
                    th.item,
                    th.template,
                    th.parsed.quantity,
                    th.parsed.lot,
                    th.parsed.expiryIso,
                    effectiveAutoQtyOneForTemplateScan(
                        th.template,
                        th.parsed,
                        autoQtyOneEnabled,
                        autoQtyOneSettingOn,
                        isPurchaseDoc
                    )
                )
            }
            if (added) {
                // A POS document is not refocused here after a successful add.
                if (!isPosDoc) {
                    scheduleRevisionScanRefocus(
                        isPosDoc,
                        coroutineScope,
                        context,
                        keyboardController,
                        focusManager,
                        revisionScanFocusRequester,
                        useHardwareQuickScanInput,
                        quickScanHardwareEditText,
                        revisionScanInput
                    )
                }
            } else {
                // When the auto-add fails, the picker opens preselected on the matched item so the
                // user can complete the row by hand.
                openRevisionItemPicker(
                    coroutineScope,
                    keyboardController,
                    focusManager,
                    isPosDoc,
                    posScanSuspendAutoFocus,
                    posItemSearch,
                    revisionScanInput,
                    pickerInitialItemId,
                    replaceRowIndexAfterPicker,
                    showItemPicker,
                    th.item.id
                )
            }
        }
    } else {
        // On POS, an ambiguous scan opens the catalog picker filtered by the cleaned scan text.
        if (isPosDoc) {
            openCatalogPickerDeferred(
                coroutineScope,
                keyboardController,
                focusManager,
                isPosDoc,
                posScanSuspendAutoFocus,
                posItemSearch,
                revisionScanInput,
                pickerInitialItemId,
                replaceRowIndexAfterPicker,
                showItemPicker,
                query = cleaned
            )
        } else {
            // Outside POS, a short toast is shown and no picker is opened.
            Toast.makeText(
                context,
                "\u041d\u044f\u043a\u043e\u043b\u043a\u043e \u0441\u0442\u043e\u043a\u0438 \u2014 \u043e\u0442\u0432\u043e\u0440\u0438 \u201e\u0414\u043e\u0431\u0430\u0432\u0438 \u0441\u0442\u043e\u043a\u0430\u201c.",
                Toast.LENGTH_SHORT
            ).show()
            // Refocus follows the toast so scanning can continue at once.
            scheduleRevisionScanRefocus(
                isPosDoc,
                coroutineScope,
                context,
                keyboardController,
                focusManager,
                revisionScanFocusRequester,
                useHardwareQuickScanInput,
                quickScanHardwareEditText,
                revisionScanInput
            )
        }
    }
}
