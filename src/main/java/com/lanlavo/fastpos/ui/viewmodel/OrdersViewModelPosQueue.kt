/*
 * Keeps a queue of parked POS sales in PosSaleQueueStore and mirrors it into _posSaleQueue for the
 * screen. Parking copies the open sale's partner, note, discount and rows into a stored entry,
 * then resets the form. Restoring rebuilds OrderRows from the loaded catalogue and removes the
 * entry. Both end with refreshPosSaleQueueImpl, so the shown list matches the store after every
 * change.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.lanlavo.fastpos.util.PosSaleQueueStore
import java.util.UUID

/**
 * Sequence numbers are positions in the stored list, starting at 1, so they shift after a removal:
 * removing the first of three entries renumbers the others 1 and 2.
 */
internal fun OrdersViewModel.refreshPosSaleQueueImpl(context: Context) {
    _posSaleQueue.value = PosSaleQueueStore.loadAll(context).mapIndexed { i, e ->
        OrdersViewModel.PosQueuedSaleUi(id = e.id, sequenceNumber = i + 1, partnerName = e.partnerName, lineCount = e.rows.size)
    }
}

/** The open POS sale into the queue; the form starts a new sale with the default client. */
internal fun OrdersViewModel.parkPosSaleImpl(context: Context): Boolean {
    val s = _newOrderState.value
    // With no selected partner nothing is parked, and false tells the caller so.
    val partner = s.selectedPartner ?: return false
    // The queue keeps only sales of a known client with rows (PosSaleQueueStore.loadAll).
    if (s.selectedRows.isEmpty() || partner.id <= 0) return false
    // Each parked sale gets a fresh random UUID as its id. Rows keep prices, lot and VAT exactly
    // as entered.
    PosSaleQueueStore.enqueue(
        context,
        PosSaleQueueStore.QueuedPosSale(
            id = UUID.randomUUID().toString(),
            partnerId = partner.id,
            partnerName = partner.company,
            note = s.note,
            documentDiscountPercent = s.documentDiscountPercent,
            rows = s.selectedRows.map { r ->
                PosSaleQueueStore.QueuedPosSaleRow(
                    itemId = r.item.id,
                    quantity = r.quantity,
                    priceOut = r.priceOut,
                    priceIn = r.priceIn,
                    lineDiscountPercent = r.lineDiscountPercent,
                    lot = r.lot,
                    lotId = r.lotId,
                    lotEndDate = r.lotEndDate,
                    lotProductionDate = r.lotProductionDate,
                    lotSerialNo = r.lotSerialNo,
                    storageLocation = r.storageLocation,
                    vatRatePercent = r.vatRatePercent,
                    userOverriddenPrice = r.userOverriddenPrice,
                    lineNote = r.lineNote,
                )
            },
        ),
    )
    // The form is cleared, the draft dropped and the default client applied only after enqueue, so
    // the open sale is discarded only once it has been written to the queue.
    _newOrderState.value = s.clearedDocument()
    clearDraft(context)
    applyPosDefaultPartner(context)
    refreshPosSaleQueueImpl(context)
    return true
}

/** The parked sale back in the form; a sale open at that moment is parked in its place. */
internal fun OrdersViewModel.restorePosQueuedSaleImpl(context: Context, id: String): Boolean {
    val entry = PosSaleQueueStore.loadAll(context).firstOrNull { it.id == id } ?: return false
    // An open sale with rows must be parked first. If parking refuses (for example, no known
    // client), restoring is refused too, so those rows are never overwritten.
    if (_newOrderState.value.selectedRows.isNotEmpty() && !parkPosSaleImpl(context)) return false
    val s = _newOrderState.value
    // Queued rows hold only item ids, so a row whose item is missing from the loaded catalogue is
    // dropped.
    val itemsById = s.items.associateBy { it.id }
    val rows = entry.rows.mapNotNull { r ->
        val item = itemsById[r.itemId] ?: return@mapNotNull null
        // A row stored without a VAT rate takes the item's rate clamped to 0..100, or 0 when the
        // item has none. A missing lot becomes "NA" with lotId 1.
        OrderRow(
            item = item,
            quantity = r.quantity,
            priceOut = r.priceOut,
            priceIn = r.priceIn,
            lineDiscountPercent = r.lineDiscountPercent,
            vatRatePercent = r.vatRatePercent ?: (item.vatRatePercent ?: 0.0).coerceIn(0.0, 100.0),
            lot = r.lot ?: "NA",
            lotId = r.lotId ?: 1,
            lotEndDate = r.lotEndDate,
            lotProductionDate = r.lotProductionDate,
            lotSerialNo = r.lotSerialNo,
            storageLocation = r.storageLocation,
            userOverriddenPrice = r.userOverriddenPrice,
            lineNote = r.lineNote,
        )
    }
    // The catalogue is not loaded yet: the sale stays parked.
    if (rows.isEmpty()) return false
    // The client is looked up in the loaded partner list; if it is absent, the currently selected
    // partner stays.
    _newOrderState.value = s.copy(
        selectedRows = rows,
        selectedPartner = s.partners.firstOrNull { it.id == entry.partnerId } ?: s.selectedPartner,
        note = entry.note,
        documentDiscountPercent = entry.documentDiscountPercent,
    )
    // The entry is removed only after the form holds its rows, so any early return above leaves it
    // queued.
    PosSaleQueueStore.remove(context, id)
    refreshPosSaleQueueImpl(context)
    return true
}
