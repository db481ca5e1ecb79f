/*
 * Fills the quantity inputs when an existing order row is reopened for editing. The row's lot is
 * matched against the item's store lots to get an index into lotQtyByKey's keys. In a revision,
 * the quantity goes into that lot's input, or into a new-lot draft with the free quantity field
 * set when no lot matches. In other flows it goes into the matched lot's input, capped in a storno
 * credit by what the lot has left.
 */
package com.lanlavo.fastpos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.StoreDTO
import com.lanlavo.fastpos.ui.viewmodel.OrderRow
import com.lanlavo.fastpos.util.StoreQuantityRules

import java.util.Locale
import kotlin.math.abs

// --- Редактирование строки: подставляем количество (с учётом ревизии / штучного товара).
internal fun applyInitialEditRow(
    initialEditRow: OrderRow?,
    lotsForItem: List<StoreDTO>,
    lotInputKeys: List<String>,
    item: ItemDTO,
    isRevisionFlow: Boolean,
    isPurchaseFlow: Boolean,
    isStornoCreditFlow: Boolean,
    selectedRows: List<OrderRow>,
    lotQtyByKey: MutableState<Map<String, String>>,
    pendingRevisionNewLot: MutableState<RevisionNewLotDraft?>,
    quantity: MutableState<TextFieldValue>,
) {
    val editRow = initialEditRow ?: return
    // Purchase rows, and rows for a different item, leave all state untouched.
    if (isPurchaseFlow || editRow.item.id != item.id) return
    if (lotsForItem.isEmpty()) return
    // Every key starts empty, so only the matched lot's input ends up holding a value.
    val emptyMap = lotInputKeys.associateWith { "" }
    // A blank lot becomes "NA", as the store lots are normalised below, so two blank lots compare
    // equal.
    val normLot = editRow.lot.trim().ifBlank { "NA" }
    val normPrice = editRow.priceIn ?: item.priceIn ?: 0.0
    // An exact match needs lotId, lot name (ignoring case) and price to agree; a null store lotId
    // counts as 1 here but as 0 in the fallback.
    val targetIdx = lotsForItem.indexOfFirst { s ->
        val sLot = s.lot?.trim()?.ifBlank { "NA" } ?: "NA"
        (s.lotId ?: 1) == editRow.lotId &&
            sLot.equals(normLot, ignoreCase = true) &&
            abs((s.price ?: 0.0) - normPrice) < 1e-6
    }.let { exact ->
        if (exact >= 0) {
            exact
        } else {
            // The fallback ignores the lot name and matches only lotId and price.
            val fallbackLotId = lotsForItem.indexOfFirst { s ->
                (s.lotId ?: 0) == editRow.lotId &&
                    StoreQuantityRules.pricesEqual(s.price, normPrice)
            }
            if (fallbackLotId >= 0) {
                fallbackLotId
            } else if (isStornoCreditFlow && lotsForItem.size == 1) {
                0
            } else {
                -1
            }
        }
    }
    if (isRevisionFlow) {
        if (targetIdx >= 0) {
            // lotInputKeys is indexed like lotsForItem; a missing key returns with nothing
            // changed.
            val k = lotInputKeys.getOrNull(targetIdx) ?: return
            lotQtyByKey.value = emptyMap + (k to qtyTextForEditRow(item, editRow.quantity))
            pendingRevisionNewLot.value = null
            return
        }
        // With no matching lot, no system quantity and a positive quantity, the row is a lot added
        // during the revision. It is restored as a draft with "NA" dropped from the lot name and
        // dates cut to their first 10 characters.
        if (editRow.revisionSystemQty == null && editRow.quantity > 1e-9) {
            lotQtyByKey.value = emptyMap
            pendingRevisionNewLot.value = RevisionNewLotDraft(
                itemId = item.id,
                qty = editRow.quantity,
                lot = editRow.lot.trim().takeIf { it.isNotBlank() && !it.equals("NA", ignoreCase = true) } ?: "",
                end = editRow.lotEndDate?.trim()?.takeIf { it.length >= 10 }?.take(10),
                prod = editRow.lotProductionDate?.trim()?.takeIf { it.length >= 10 }?.take(10),
                serial = editRow.lotSerialNo?.trim()?.takeIf { it.isNotEmpty() },
                location = editRow.storageLocation?.trim()?.takeIf { it.isNotEmpty() },
            )
            // The whole text is selected, so typing replaces it.
            quantity.value = TextFieldValue(
                text = qtyTextForEditRow(item, editRow.quantity),
                selection = TextRange(0, qtyTextForEditRow(item, editRow.quantity).length)
            )
            return
        }
        lotQtyByKey.value = emptyMap
        pendingRevisionNewLot.value = null
        return
    }
    if (targetIdx >= 0) {
        val k = lotInputKeys.getOrNull(targetIdx) ?: return
        val lotForEdit = lotsForItem[targetIdx]
        // Example: lot stock 5 and other rows for the same lot identity holding 3 leave 2. An edit
        // quantity of 4 becomes 2, and 0 also becomes 2.
        val editQty = if (isStornoCreditFlow) {
            val lotLimit = maxOf(lotForEdit.quantity ?: 0.0, 0.0)
            val identityKey = StoreQuantityRules.storeLotIdentityKey(lotForEdit)
            val usedElsewhere = selectedRows.asSequence()
                .filter { it.item.id == item.id }
                .filter { it !== editRow }
                .filter { StoreQuantityRules.storeLotIdentityKey(it.lotId, it.lot, it.priceIn) == identityKey }
                .sumOf { it.quantity }
            val remainingForThisLot = maxOf(lotLimit - usedElsewhere, 0.0)
            if (editRow.quantity > 1e-9) {
                minOf(editRow.quantity, remainingForThisLot)
            } else {
                // If nothing is left, the original quantity is kept, and a zero formats as "".
                remainingForThisLot.takeIf { it > 1e-9 } ?: editRow.quantity
            }
        } else {
            editRow.quantity
        }
        lotQtyByKey.value = emptyMap + (k to qtyTextForEditRow(item, editQty))
    }
}

/**
 * Quantities up to 1e-9 give "". For "бр." whole values print as integers (3.00001 gives "3");
 * everything else uses three decimals with a dot, so 2.5 gives "2.500".
 */
private fun qtyTextForEditRow(item: ItemDTO, d: Double): String {
    if (d <= 1e-9) return ""
    return if (item.measure?.trim() == "бр.") {
        val r = kotlin.math.floor(d)
        if (abs(r - d) < 0.0001) r.toInt().toString() else String.format(Locale.US, "%.3f", d)
    } else {
        String.format(Locale.US, "%.3f", d)
    }
}
