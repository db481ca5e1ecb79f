/*
 * Pure helper functions that convert the new-order form state to and from offline send-later
 * payloads, a pending revision draft and a Microinvest draft request, without touching a
 * ViewModel. The build functions read NewOrderUiState and produce QueuedOperationPayload,
 * QueuedTransferPayload, a revision JSON string or a MicroinvestDraftRequestDTO. The restore
 * functions go the other way, matching saved good ids against state.items. Linked delivery-request
 * and customer-order documents travel as Gson JSON strings; on restore they pass through
 * withLinkedReferenceDocs, which also rebuilds the per-good quantity comparison map. The store
 * helpers at the end only delegate to PendingOperationsStore.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastpos.data.local.PendingOperationsStore
import com.lanlavo.fastpos.data.local.PendingQueueEntry
import com.lanlavo.fastpos.data.local.QueueEntryKind
import com.lanlavo.fastpos.data.local.QueuedOperationPayload
import com.lanlavo.fastpos.data.local.QueuedTransferPayload
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.MicroinvestDraftLineDTO
import com.lanlavo.fastpos.data.model.MicroinvestDraftRequestDTO
import com.lanlavo.fastpos.util.OperationDraftPreferences

/**
 * These style strings are compared by plain equality with NewOrderUiState.orderDraftStyle, so they
 * must match the stored values exactly.
 */
private const val ORDER_DRAFT_STYLE_WRITE_OFF = "write_off"

private const val ORDER_DRAFT_STYLE_TRANSFER = "transfer"

private const val ORDER_DRAFT_STYLE_DELIVERY = "delivery"

private const val ORDER_DRAFT_STYLE_REVISION = "revision"

private const val ORDER_DRAFT_STYLE_SALE = "sale"

/** Подпись операции в очереди отправки (mi-черновик, перемещение или обычная операция). */
internal fun operationLabelForState(state: NewOrderUiState, miDraft: Boolean): String =
    PendingOperationsStore.operationLabel(
        PendingOperationsStore.operationTypeForDraftStyle(state.orderDraftStyle),
        when {
            // The miDraft flag is checked first, so an MI draft made in transfer style is still
            // labelled MI_DRAFT, not TRANSFER.
            miDraft -> QueueEntryKind.MI_DRAFT
            state.orderDraftStyle == ORDER_DRAFT_STYLE_TRANSFER -> QueueEntryKind.TRANSFER
            else -> QueueEntryKind.OPERATION
        },
    )

internal fun afterSendLaterForState(state: NewOrderUiState): AfterOfflineSendLater =
    when (state.orderDraftStyle) {
        // Only revision sends the user home after queuing; every other style, including an unknown
        // one, reopens a new form of the same operation.
        ORDER_DRAFT_STYLE_REVISION -> AfterOfflineSendLater.GO_HOME
        else -> AfterOfflineSendLater.NEW_SAME_OPERATION
    }

internal fun requestComparisonQtyByGoodIdFromDocs(
    deliveryDocs: List<DeliveryRequestDocUi>,
    customerDocs: List<DeliveryRequestDocUi>,
): Map<Int, Double> {
    // Delivery docs win outright: if any are given, customer docs are ignored entirely rather than
    // merged.
    val lines =
        when {
            deliveryDocs.isNotEmpty() -> deliveryDocs.flatMap { it.lines }
            customerDocs.isNotEmpty() -> customerDocs.flatMap { it.lines }
            else -> emptyList()
        }
    // linkedMapOf keeps goods in the order they first appear in the lines.
    val map = linkedMapOf<Int, Double>()
    lines.forEach { line ->
        val gid = line.itemId ?: return@forEach
        val qt = line.quantity ?: 0.0
        // Quantities for the same good are summed across lines and docs: (7, 2.0), (7, 3.5), (9,
        // null) give {7=5.5, 9=0.0}.
        map[gid] = (map[gid] ?: 0.0) + qt
    }
    return map
}

/** Привязка связанных документов и таблицы сравнения количеств. */
internal fun withLinkedReferenceDocs(
    state: NewOrderUiState,
    deliveryDocs: List<DeliveryRequestDocUi>,
    customerDocs: List<DeliveryRequestDocUi>,
): NewOrderUiState {
    // The comparison map is recomputed from the given docs, so it always matches the linked lists
    // stored below; the number sets collapse duplicate document numbers, but the lists keep them.
    val map = requestComparisonQtyByGoodIdFromDocs(deliveryDocs, customerDocs)
    return state.copy(
        linkedDeliveryRequestDocumentNumbers = deliveryDocs.map { it.documentNumber }.toSet(),
        linkedDeliveryRequestDocuments = deliveryDocs,
        linkedCustomerOrderDocumentNumbers = customerDocs.map { it.documentNumber }.toSet(),
        linkedCustomerOrderDocuments = customerDocs,
        requestComparisonQtyByGoodId = map,
    )
}

/**
 * The TypeToken keeps the generic element type, so Gson builds DeliveryRequestDocUi objects
 * instead of untyped maps.
 */
private val linkedReferenceDocsType = object : TypeToken<List<DeliveryRequestDocUi>>() {}.type

/** Сериализация связанных документов для очереди/черновика. */
internal fun serializeLinkedReferenceDocs(docs: List<DeliveryRequestDocUi>): String? =
    if (docs.isEmpty()) null else Gson().toJson(docs)

/**
 * An empty list serializes to null, and null or blank JSON comes back as an empty list, so an
 * empty value survives the round trip.
 */
internal fun deserializeLinkedReferenceDocs(json: String?): List<DeliveryRequestDocUi> =
    if (json.isNullOrBlank()) {
        emptyList()
    } else {
        // Malformed JSON yields an empty list instead of throwing; the elvis covers Gson returning
        // null for the literal "null".
        runCatching {
            Gson().fromJson<List<DeliveryRequestDocUi>>(json, linkedReferenceDocsType) ?: emptyList()
        }.getOrDefault(emptyList())
    }

/** Строим payload очереди отправки операции (без обращения к ViewModel). */
internal fun buildQueuedOperationPayload(
    state: NewOrderUiState,
    rows: List<CreateOperationDTO>,
): QueuedOperationPayload {
    // Object id falls back from the selected location to the first row's objectId, then to 0 when
    // there are no rows.
    val resolvedObjectId = state.selectedLocation?.id ?: rows.firstOrNull()?.objectId ?: 0
    return QueuedOperationPayload(
        rows = rows,
        partnerId = state.selectedPartner?.id,
        objectId = resolvedObjectId,
        note = state.note.trim().takeIf { it.isNotEmpty() },
        documentDiscountPercent = state.documentDiscountPercent,
        orderDraftStyle = state.orderDraftStyle,
        operationType = state.selectedOperationType,
        linkedDeliveryRequestDocumentsJson = serializeLinkedReferenceDocs(state.linkedDeliveryRequestDocuments),
        linkedCustomerOrderDocumentsJson = serializeLinkedReferenceDocs(state.linkedCustomerOrderDocuments),
    )
}

/** Строим payload очереди отправки перемещения (без обращения к ViewModel). */
internal fun buildQueuedTransferPayload(
    state: NewOrderUiState,
    sourceObjectId: Int,
    destObjectId: Int,
    lines: List<CreateOperationDTO>,
): QueuedTransferPayload =
    QueuedTransferPayload(
        sourceObjectId = sourceObjectId,
        destObjectId = destObjectId,
        lines = lines,
        note = state.note.trim().takeIf { it.isNotEmpty() },
        linkedCustomerOrderDocumentsJson = serializeLinkedReferenceDocs(state.linkedCustomerOrderDocuments),
    )

/** Подготовка сохранения несохранённой ревизии (без отправки на сервер). */
internal fun revisionDraftJsonFromState(state: NewOrderUiState): String =
    Gson().toJson(
        RevisionPendingDraft(
            operationType = state.selectedOperationType,
            draftStyle = state.orderDraftStyle,
            partnerId = state.selectedPartner?.id,
            locationId = state.selectedLocation?.id,
            note = state.note,
            documentDiscountPercent = state.documentDiscountPercent,
            rows =
                state.selectedRows.map { row ->
                    RevisionPendingRow(
                        itemId = row.item.id,
                        quantity = row.quantity,
                        priceOut = row.priceOut,
                        priceIn = row.priceIn,
                        lineDiscountPercent = row.lineDiscountPercent,
                        lot = row.lot,
                        lotId = row.lotId,
                        lotEndDate = row.lotEndDate,
                        lotProductionDate = row.lotProductionDate,
                        lotSerialNo = row.lotSerialNo,
                        storageLocation = row.storageLocation,
                        vatRatePercent = row.vatRatePercent,
                        revisionSystemQty = row.revisionSystemQty,
                        revisionExtraHighlight = row.revisionExtraHighlight,
                        revisionCountedExplicit = row.revisionCountedExplicit,
                    )
                },
            revisionGoodsLoadedFromStock = state.revisionGoodsLoadedFromStock.toList(),
        ),
    )

/** Разбор строк ревизии из черновика очереди (чистая логика для [applyRevisionPendingToState]). */
internal fun restoreRowsFromRevisionPending(
    state: NewOrderUiState,
    draft: RevisionPendingDraft,
    maxAllowed: Double,
): List<OrderRow> =
    buildList {
        // Rows whose itemId is not in state.items are dropped silently, so the item list must be
        // loaded before restoring.
        draft.rows.forEach { row ->
            val item = state.items.firstOrNull { it.id == row.itemId } ?: return@forEach
            // Negative quantity and price are raised to 0; line discount is clamped to
            // 0..maxAllowed. A saved VAT rate is used unclamped, and only the fallback item rate
            // is clamped to 0..100, so a null saved rate with an item rate of 120 gives 100.0.
            add(
                OrderRow(
                    item = item,
                    quantity = row.quantity.coerceAtLeast(0.0),
                    priceOut = row.priceOut.coerceAtLeast(0.0),
                    priceIn = row.priceIn,
                    lineDiscountPercent = row.lineDiscountPercent.coerceIn(0.0, maxAllowed),
                    vatRatePercent = row.vatRatePercent ?: (item.vatRatePercent ?: 0.0).coerceIn(0.0, 100.0),
                    lot = row.lot,
                    lotId = row.lotId,
                    lotEndDate = row.lotEndDate,
                    lotProductionDate = row.lotProductionDate,
                    lotSerialNo = row.lotSerialNo,
                    storageLocation = row.storageLocation,
                    revisionSystemQty = row.revisionSystemQty,
                    revisionExtraHighlight = row.revisionExtraHighlight,
                    revisionCountedExplicit = row.revisionCountedExplicit,
                ),
            )
        }
    }

/** Разбор строк из сохранённой операции (отправленной в фон). */
internal fun restoreRowsFromQueuedOperation(
    state: NewOrderUiState,
    payload: com.lanlavo.fastpos.data.local.QueuedOperationPayload,
    maxAllowed: Double,
): List<OrderRow> =
    buildList {
        // Rows are matched by goodId against state.items and unknown goods are dropped. A missing
        // lotId becomes 1, and VAT and revision fields are not read from the payload.
        payload.rows.forEach { row ->
            val item = state.items.firstOrNull { it.id == row.goodId } ?: return@forEach
            add(
                OrderRow(
                    item = item,
                    quantity = row.qtty.coerceAtLeast(0.0),
                    priceOut = row.priceOut.coerceAtLeast(0.0),
                    priceIn = row.priceIn,
                    lineDiscountPercent = row.discount.coerceIn(0.0, maxAllowed),
                    lot = row.lot,
                    lotId = row.lotId ?: 1,
                    lotEndDate = row.lotEndDate,
                    lotSerialNo = row.lotSerialNo,
                    lotProductionDate = row.lotProductionDate,
                    storageLocation = row.storageLocation,
                ),
            )
        }
    }

/** Разбор строк из сохранённого перемещения (отправленного в фон). */
internal fun restoreRowsFromTransferLines(
    state: NewOrderUiState,
    lines: List<CreateOperationDTO>,
): List<OrderRow> =
    buildList {
        // Same matching and clamping as for operations, but no discount is read from transfer
        // lines.
        lines.forEach { line ->
            val item = state.items.firstOrNull { it.id == line.goodId } ?: return@forEach
            add(
                OrderRow(
                    item = item,
                    quantity = line.qtty.coerceAtLeast(0.0),
                    priceOut = line.priceOut.coerceAtLeast(0.0),
                    priceIn = line.priceIn,
                    lot = line.lot,
                    lotId = line.lotId ?: 1,
                    lotEndDate = line.lotEndDate,
                    lotSerialNo = line.lotSerialNo,
                    lotProductionDate = line.lotProductionDate,
                    storageLocation = line.storageLocation,
                ),
            )
        }
    }

/** A send-later entry in the form: its rows, client, objects, note, discount and linked documents. */
internal fun applyQueueEntryToState(state: NewOrderUiState, entry: PendingQueueEntry): NewOrderUiState {
    // An operation payload takes precedence. Rows come from its rows when present, otherwise from
    // transfer lines, and are empty when both payloads are null.
    val op = entry.operationPayload
    val transfer = entry.transferPayload
    val maxAllowed = state.maxAllowedDiscount()
    fun location(id: Int?) = state.locations.firstOrNull { it.id == id }
    // Partner comes only from the operation payload. Any id that no longer matches a loaded
    // partner or location keeps the current selection. A null note in the operation falls through
    // to the transfer note, then to "". Discount defaults to 0.0 and is clamped to maxAllowed.
    // queueEntryId ties the form to this queue entry.
    val restored = state.copy(
        selectedRows = op?.let { restoreRowsFromQueuedOperation(state, it, maxAllowed) }
            ?: restoreRowsFromTransferLines(state, transfer?.lines.orEmpty()),
        selectedPartner = state.partners.firstOrNull { it.id == op?.partnerId } ?: state.selectedPartner,
        selectedLocation = location(op?.objectId ?: transfer?.sourceObjectId) ?: state.selectedLocation,
        transferDestinationLocation = location(transfer?.destObjectId) ?: state.transferDestinationLocation,
        note = op?.note ?: transfer?.note.orEmpty(),
        documentDiscountPercent = OrdersViewModel.clampDocumentDiscountPercent(op?.documentDiscountPercent ?: 0.0, maxAllowed),
        queueEntryId = entry.id,
    )
    // Linked docs are applied last so the comparison map reflects the restored docs. Delivery docs
    // can come only from an operation payload, while customer docs come from either payload.
    return withLinkedReferenceDocs(
        restored,
        deserializeLinkedReferenceDocs(op?.linkedDeliveryRequestDocumentsJson),
        deserializeLinkedReferenceDocs(op?.linkedCustomerOrderDocumentsJson ?: transfer?.linkedCustomerOrderDocumentsJson),
    )
}



/**
 * Maps the draft operation to the numeric type sent with MI drafts; any op not listed here gets 2.
 */
internal fun miDraftOperationTypeForOp(op: OperationDraftPreferences.Op): Int =
    when (op) {
        OperationDraftPreferences.Op.Delivery -> 1
        OperationDraftPreferences.Op.WriteOff -> 11
        OperationDraftPreferences.Op.Revision -> 4
        else -> 2
    }

internal fun buildMicroinvestDraftRequest(
    state: NewOrderUiState,
    op: OperationDraftPreferences.Op,
    objectId: Int,
    lines: List<MicroinvestDraftLineDTO>,
): MicroinvestDraftRequestDTO {
    // Revision and transfer always send partner 1 whatever is selected; other ops use the selected
    // partner, or 1 when none is selected.
    val effectivePartnerId =
        when (op) {
            OperationDraftPreferences.Op.Revision -> 1
            OperationDraftPreferences.Op.Transfer -> 1
            else -> state.selectedPartner?.id ?: 1
        }
    // formId is the current Unix time in seconds, so two requests built within the same second get
    // the same formId.
    return MicroinvestDraftRequestDTO(
        kind = op.miDraftKind,
        formId = System.currentTimeMillis() / 1000L,
        partnerId = effectivePartnerId,
        objectId = objectId,
        operatorId = state.currentUserId,
        destObjectId = state.transferDestinationLocation?.id,
        note = state.note.trim().takeIf { it.isNotEmpty() },
        lines = lines,
    )
}

/**
 * The result depends only on hasMorePending; both style branches return the same mode.
 */
internal fun successExitModeForCurrentSubmit(state: NewOrderUiState, hasMorePending: Boolean): SuccessExitMode =
    if (state.orderDraftStyle == ORDER_DRAFT_STYLE_REVISION) {
        if (hasMorePending) SuccessExitMode.CHECK_QUEUE_THEN_EXIT else SuccessExitMode.POP_HOME
    } else {
        if (hasMorePending) SuccessExitMode.CHECK_QUEUE_THEN_EXIT else SuccessExitMode.POP_HOME
    }

/**
 * True when the store reports any pending entry for this draft style and MI flag; excludeId is
 * forwarded to the store unchanged.
 */
internal fun hasPendingQueueForState(
    store: PendingOperationsStore,
    state: NewOrderUiState,
    miDraft: Boolean,
    excludeId: Long? = null,
): Boolean = store.firstPendingForDraftStyle(state.orderDraftStyle, miDraft, excludeId) != null

/**
 * Any parse failure returns null instead of throwing, so corrupt stored JSON reads as no draft.
 */
internal fun pendingRevisionDraft(raw: String): RevisionPendingDraft? =
    runCatching { Gson().fromJson(raw, RevisionPendingDraft::class.java) }.getOrNull()

internal fun applyRevisionPendingToState(
    state: NewOrderUiState,
    raw: String,
    maxAllowed: Double,
): NewOrderUiState? {
    // Unparseable JSON returns null and leaves the caller's state untouched. Otherwise rows,
    // discount, stock-loaded goods and the untrimmed note are replaced from the draft.
    val draft = pendingRevisionDraft(raw) ?: return null
    // If the saved location no longer exists, the selection becomes null while revisionDraftRestoredLocationId
    // still keeps the saved id.
    val matchedLocation = draft.locationId?.let { id -> state.locations.firstOrNull { it.id == id } }
    // The stock-loaded goods list saved as JSON is turned back into a set here, so duplicate ids
    // collapse.
    return state.copy(
        selectedRows = restoreRowsFromRevisionPending(state, draft, maxAllowed),
        selectedLocation = matchedLocation,
        documentDiscountPercent =
            OrdersViewModel.clampDocumentDiscountPercent(draft.documentDiscountPercent, maxAllowed),
        revisionGoodsLoadedFromStock = draft.revisionGoodsLoadedFromStock.toSet(),
        revisionDraftRestoredLocationId = draft.locationId,
        note = draft.note,
    )
}

/** Хранение несохранённой ревизии в [PendingOperationsStore]. */
internal fun savePendingRevision(store: PendingOperationsStore, json: String) {
    // Thin wrapper that keeps store access for pending revisions in this file, alongside the JSON
    // built by revisionDraftJsonFromState.
    store.savePendingRevision(json)
}

internal fun clearPendingRevision(store: PendingOperationsStore) {
    store.clearPendingRevision()
}

internal fun hasPendingRevision(store: PendingOperationsStore): Boolean = store.hasPendingRevision()
