/*
 * Handles the result of a barcode lookup after a short pause, choosing the action by how many
 * items matched and by document kind. No match is reported and nothing else happens. One match
 * either adds a row at once (POS documents, or when auto quantity one applies) or opens the item
 * picker preset to that item. Several matches open the catalog picker with the scanned text on POS
 * documents, or elsewhere show a toast and return focus to the scan field. The helpers share
 * focus, search and picker state through the passed MutableState holders.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import android.widget.EditText
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun revisionScanAfterDelay(
    isPosDoc: Boolean,
    list: List<ItemDTO>,
    cleaned: String,
    context: Context,
    posScanQty: Double?,
    isRevisionDoc: Boolean,
    viewModel: OrdersViewModel,
    posScanSuspendAutoFocus: MutableState<Boolean>,
    barcodeNoMatchMessage: MutableState<String?>,
    revisionLastNoMatchBarcode: MutableState<String?>,
    revisionLastNoMatchAt: MutableState<Long>,
    coroutineScope: CoroutineScope,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    revisionScanFocusRequester: FocusRequester,
    useHardwareQuickScanInput: Boolean,
    quickScanHardwareEditText: MutableState<EditText?>,
    revisionScanInput: MutableState<TextFieldValue>,
    posItemSearch: MutableState<String>,
    pickerInitialItemId: MutableState<Int?>,
    replaceRowIndexAfterPicker: MutableState<Int?>,
    showItemPicker: MutableState<Boolean>,
    autoQtyOneEnabled: Boolean,
    autoQtyOneSettingOn: Boolean,
    isPurchaseDoc: Boolean,
) {
    // POS documents wait longer, especially while auto-focus is suspended
    if (isPosDoc) {
        // For example, a suspended auto-focus gives a 200 ms wait and an active one gives 80 ms.
        delay(if (isPosScanSuspendAutoFocus(posScanSuspendAutoFocus)) 200L else 80L)
    } else {
        // Non-POS documents still suspend for at least 1 ms, so other queued work can run before
        // the result is handled.
        delay(1)
    }

    // The cleaned barcode goes into the no-match report together with the last no-match barcode
    // and time holders.
    if (list.isEmpty()) {
        reportRevisionBarcodeNoMatch(
            context,
            barcodeNoMatchMessage,
            revisionLastNoMatchBarcode,
            revisionLastNoMatchAt,
            isPosDoc,
            coroutineScope,
            keyboardController,
            focusManager,
            revisionScanFocusRequester,
            useHardwareQuickScanInput,
            quickScanHardwareEditText,
            revisionScanInput,
            cleaned,
        )
        // Without this return an empty list would reach the final else branch and be treated as
        // several matches.
        return
    }
    if (list.size == 1) {
        val dto = list.first()
        if (isPosDoc) {
            // A missing scan quantity falls back to one unit, so null becomes 1.0.
            addPosRowWithQuantity(viewModel, dto, posScanQty ?: 1.0)
            // The search text is cleared once the row is added.
            setPosItemSearch(posItemSearch, "")
        } else if (autoQtyOneEnabledForItem(
                autoQtyOneEnabled,
                autoQtyOneSettingOn,
                isPurchaseDoc,
                viewModel,
                dto.id,
            )
        ) {
            // Revision documents get a revision row, while other documents get a row with quantity
            // one.
            if (isRevisionDoc) {
                viewModel.addRevisionRowFromItem(dto)
            } else {
                viewModel.addRowAutoQtyOne(dto)
            }
            // The scan field is focused again so the next scan can follow without a tap.
            scheduleRevisionScanRefocus(
                isPosDoc,
                coroutineScope,
                context,
                keyboardController,
                focusManager,
                revisionScanFocusRequester,
                useHardwareQuickScanInput,
                quickScanHardwareEditText,
                revisionScanInput,
            )
        } else {
            val itemId = dto.id
            // The picker opens preset to the matched item's id, so the user confirms or changes it
            // there.
            openRevisionItemPicker(
                coroutineScope, keyboardController, focusManager, isPosDoc, posScanSuspendAutoFocus,
                posItemSearch, revisionScanInput, pickerInitialItemId, replaceRowIndexAfterPicker,
                showItemPicker, itemId,
            )
        }
    } else {
        if (isPosDoc) {
            // On POS documents several hits open the catalog picker, with the cleaned scan text as
            // the search query.
            openCatalogPickerDeferred(
                coroutineScope, keyboardController, focusManager, isPosDoc, posScanSuspendAutoFocus,
                posItemSearch, revisionScanInput, pickerInitialItemId, replaceRowIndexAfterPicker,
                showItemPicker, query = cleaned,
            )
        } else {
            // Non-POS documents add no row here; they only show a short toast and then refocus the
            // scan field.
            Toast.makeText(context, "Няколко стоки — отвори „Добави стока“.", Toast.LENGTH_SHORT).show()
            scheduleRevisionScanRefocus(
                isPosDoc,
                coroutineScope,
                context,
                keyboardController,
                focusManager,
                revisionScanFocusRequester,
                useHardwareQuickScanInput,
                quickScanHardwareEditText,
                revisionScanInput,
            )
        }
    }
}
