package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.OperationType
import com.lanlavo.fastpos.util.OfflineConnectionMode
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.Response

// The delivery, transfer, transfer-request and revision parts of the document entry.

/** Operation lines grouped into their documents, the newest first. */
internal fun documentsFromLines(lines: List<OperationDTO>): List<DeliveryRequestDocUi> =
    lines.groupBy { it.documentNumber.toString() }.entries
        .sortedWith(DeliveryRequestDocsByLatestUserTimeComparator)
        .map { (_, docLines) ->
            DeliveryRequestDocUi(
                documentNumber = docLines.first().documentNumber,
                lines = docLines,
                documentLinkedOrPrinted = docLines.any { (it.srcDocId ?: 0) > 0 },
                transformedToSale = docLines.any { (it.orderTransformed ?: 0) > 0 },
                documentNote = docLines.firstNotNullOfOrNull { it.note?.trim()?.takeIf { n -> n.isNotEmpty() } },
            )
        }

/**
 * Reads reference documents (delivery requests, customer orders): from the Manager, or from the
 * last sync's copy in explicit offline mode and when the Manager can't be reached.
 */
private fun OrdersViewModel.loadReferenceLines(
    online: suspend () -> Response<List<OperationDTO>>,
    offline: suspend (OfflineRepository) -> List<OperationDTO>,
    onLines: (List<OperationDTO>) -> Unit,
    onHttpError: (Response<List<OperationDTO>>) -> Unit,
    onError: (Exception) -> Unit,
) {
    val app = appContext
    viewModelScope.launch {
        try {
            if (app != null && (OfflineConnectionMode.isExplicitOffline(app) || !isManagerNetworkReachable(app))) {
                onLines(offline(OfflineRepository.get(app)))
                return@launch
            }
            val resp = online()
            val body = resp.body()
            if (!resp.isSuccessful || body == null) onHttpError(resp) else onLines(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(e)
        }
    }
}

internal fun OrdersViewModel.loadDeliveryRequestDocumentsImpl(
    onSuccess: (List<DeliveryRequestDocUi>) -> Unit,
    onError: (String) -> Unit,
) {
    val s = _newOrderState.value
    val partnerId = s.selectedPartner?.id ?: return onError("Първо избери доставчик.")
    loadReferenceLines(
        online = { api.getOperations(OperationType.PURCHASE_ORDER, partnerId = partnerId, objectId = s.selectedLocation?.id) },
        offline = { it.deliveryRequestRowsForPartner(partnerId) },
        onLines = { notifyDeliveryRequestDocumentsLoaded(onSuccess, documentsFromLines(it)) },
        onHttpError = { reportDeliveryRequestHttpError(onError, it) },
        onError = { reportDeliveryRequestError(onError, it) },
    )
}

internal fun OrdersViewModel.loadCustomerOrderDocumentsForPartnerImpl(
    onSuccess: (List<DeliveryRequestDocUi>) -> Unit,
    onError: (String) -> Unit,
) {
    val s = _newOrderState.value
    val partnerId = s.selectedPartner?.id ?: return onError("Първо избери клиент.")
    loadReferenceLines(
        online = { api.getOperations(OperationType.ORDER, partnerId = partnerId, objectId = s.selectedLocation?.id) },
        offline = { it.customerOrderRowsForPartner(partnerId) },
        onLines = { DocumentsLoadedNotice(onSuccess, documentsFromLines(it)).report() },
        onHttpError = { reportCustomerOrderHttpError(onError, it) },
        onError = { reportCustomerOrderError(onError, it) },
    )
}

/** A transfer's customer orders: those of the object whose client is the destination object (by name). */
internal fun OrdersViewModel.loadCustomerOrderDocumentsForTransferImpl(
    objectId: Int,
    locationName: String,
    onSuccess: (List<DeliveryRequestDocUi>) -> Unit,
    onError: (String) -> Unit,
) {
    loadReferenceLines(
        online = { api.getOperations(OperationType.ORDER, objectId = objectId, partnerCompany = locationName) },
        offline = { it.customerOrderRowsForTransfer(objectId, locationName) },
        onLines = { lines ->
            // The Manager matches the company by its text; the offline copy by the whole name.
            val matching = lines.filter { l ->
                listOfNotNull(l.partnerName, l.partnerCompany2).any { it.trim().equals(locationName.trim(), ignoreCase = true) }
            }
            TransferDocumentsLoadedNotice(onSuccess, documentsFromLines(matching)).report()
        },
        onHttpError = { reportCustomerOrderHttpError(onError, it) },
        onError = { PartnerOrderErrorNotice(onError, it).report() },
    )
}

/**
 * A requested line taken into a purchase: a new row of the item with the requested quantity at
 * its last delivery price; the row's index, or -1 when the item is unknown or the quantity zero.
 */
internal fun OrdersViewModel.addPurchaseRowFromRequestSwipeImpl(itemId: Int, qty: Double, note: String?): Int {
    val s = _newOrderState.value
    val item = s.items.firstOrNull { it.id == itemId } ?: return -1
    if (qty <= 0.0) return -1
    // A purchase row holds its delivery price, as the item picker's purchase form gives it.
    val row = s.newRow(item, qty, item.lastDeliveryPriceIn ?: item.priceIn ?: 0.0).copy(lineNote = note)
    _newOrderState.update { it.copy(selectedRows = it.selectedRows + row) }
    return _newOrderState.value.selectedRows.lastIndex
}

/**
 * An ordered line taken into a sale or transfer: the ordered quantity, at most what the object
 * holds; the row's index, -2 when the object has none of it, -1 when the item is unknown.
 */
internal fun OrdersViewModel.addSaleRowFromOrderSwipeImpl(line: OperationDTO): Int {
    val s = _newOrderState.value
    val item = s.items.firstOrNull { it.id == line.itemId } ?: return -1
    val ordered = line.quantity ?: 0.0
    if (ordered <= 0.0) return -1
    val inRows = s.selectedRows.filter { it.item.id == item.id }.sumOf { it.quantity }
    val available = (s.storeItems[item.id] ?: 0.0) - inRows
    val qty = if (s.allowNegativeStore) ordered else minOf(ordered, available)
    if (qty <= 1e-9) return -2
    val row = s.newRow(item, qty, line.priceOut ?: s.catalogSalePrice(item)).copy(refCustomerOrderQty = ordered)
    _newOrderState.update { it.copy(selectedRows = it.selectedRows + row) }
    return _newOrderState.value.selectedRows.lastIndex
}
