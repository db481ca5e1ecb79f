/*
 * Finishes a POS manual entry once the item lookup has returned. Exactly one match adds a row with
 * quantity one and clears the search text. Zero or several matches open the catalog picker, using
 * the raw entry as the query.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

import kotlinx.coroutines.CoroutineScope

internal suspend fun submitPosEntryAfterLookup(
    list: List<ItemDTO>,
    raw: String,
    viewModel: OrdersViewModel,
    posItemSearch: MutableState<String>,
    coroutineScope: CoroutineScope,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    isPosDoc: Boolean,
    posScanSuspendAutoFocus: MutableState<Boolean>,
    revisionScanInput: MutableState<TextFieldValue>,
    pickerInitialItemId: MutableState<Int?>,
    replaceRowIndexAfterPicker: MutableState<Int?>,
    showItemPicker: MutableState<Boolean>,
) {
    // Unlike the scan path, the quantity here is always 1.0 and never a scanned quantity.
    if (list.size == 1) {
        val dto = list.first()
        addPosRowWithQuantity(viewModel, dto, 1.0)
        setPosItemSearch(posItemSearch, "")
        // Returning here keeps the picker from also opening after the row has been added.
        return
    }
    // An empty list also reaches this call, so no match opens the picker instead of reporting an
    // error.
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
        query = raw,
    )
}
