/*
 * Turns the order form into Manager operation rows and saves them. submitOrderImpl checks the form
 * and sends transfers, revisions and transfer requests to their own submitters. Other documents go
 * online (through a price-rule preview when rules are allowed) or are kept without the Manager.
 * Online sends end in submitOrderInternalImpl; offline ones go to the local outbox or, through the
 * no-connection dialog, to the send-later queue. Both successful paths meet in onDocumentSaved,
 * which moves stock, marks a sent queue entry, prepares the sale's payment hand-over and prints.
 * The price-rule preview and the connectivity dialog share rowsAwaitingAnswer, and each reads and
 * clears it before acting.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanlavo.fastpos.data.local.PendingOperationsStore
import com.lanlavo.fastpos.data.local.QueueEntryKind
import com.lanlavo.fastpos.data.local.offline.OfflineMasterDataCache
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.model.PriceRulePreviewBatchRequestDTO
import com.lanlavo.fastpos.sync.applyRulesBeforeSend
import com.lanlavo.fastpos.sync.priceRulePreviewRequests
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fastpos.util.PrintOnSaveChannels
import com.lanlavo.fastpos.util.SettingsDiagnostics
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Second precision, a space between date and time, 24-hour clock; it formats the userRealTime of
 * every row.
 */
private val USER_REAL_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** The document's rows as the Manager takes them: the document and line discounts made one, capped. */
internal fun NewOrderUiState.toCreateOperationRows(): List<CreateOperationDTO> {
    // Taken once, so every row of the document carries the same userRealTime.
    val now = LocalDateTime.now()
    // The cap passed to effectiveDiscountPercent for every row, so no row's combined discount can
    // exceed it.
    val maxDiscount = maxAllowedDiscount()
    // A note of only spaces is sent as null rather than an empty string.
    val documentNote = note.trim().ifEmpty { null }
    // Group codes are looked up by the selected entity's groupId; a missing partner, location,
    // user or group leaves the code null.
    val partnerGroup = partnerGroups.firstOrNull { it.id == selectedPartner?.groupId }?.code
    val objectGroup = locationGroups.firstOrNull { it.id == selectedLocation?.groupId }?.code
    val userGroupId = users.firstOrNull { it.id == currentUserId }?.groupId
    val userGroup = userGroups.firstOrNull { it.id == userGroupId }?.code
    // One id for the whole document, so the Manager can tell a repeated upload from a new one.
    val clientOpId = UUID.randomUUID().toString()
    // A purchase is dated when the goods arrived; its rows hold the delivery price.
    val isPurchase = selectedOperationType == 1 || selectedOperationType == 42
    // Every row of a purchase carries deliveryDate; every other type carries today's date from the
    // same now.
    val date = if (isPurchase) deliveryDate else now.toLocalDate()
    // One DTO per selected row, all sharing clientOpId, date and the document-level fields; an
    // empty selection gives an empty list.
    return selectedRows.map { row ->
        CreateOperationDTO(
            operationType = selectedOperationType,
            date = date.toString(),
            objectId = selectedLocation?.id ?: 0,
            partnerId = selectedPartner?.id,
            operatorId = currentUserId,
            userId = currentUserId,
            note = documentNote,
            goodId = row.item.id,
            qtty = row.quantity,
            priceIn = if (isPurchase) row.priceOut else row.priceIn ?: row.item.priceIn ?: 0.0,
            priceOut = if (isPurchase) catalogSalePrice(row.item) else row.priceOut,
            discount = OrdersViewModel.effectiveDiscountPercent(documentDiscountPercent, row.lineDiscountPercent, maxDiscount),
            lot = row.lot,
            lotId = row.lotId,
            lotEndDate = row.lotEndDate,
            lotSerialNo = row.lotSerialNo,
            lotProductionDate = row.lotProductionDate,
            storageLocation = row.storageLocation,
            goodsGroupCode = itemGroups.firstOrNull { it.id == row.item.groupId }?.code,
            partnerGroup = partnerGroup,
            objectGroup = objectGroup,
            userGroup = userGroup,
            goodBarcode1 = row.item.barcode,
            goodBarcode2 = row.item.barcode2,
            goodBarcode3 = row.item.barcode3,
            goodCatalog1 = row.item.catalog1,
            goodCatalog2 = row.item.catalog2,
            goodCatalog3 = row.item.catalog3,
            goodName = row.item.name,
            userRealTime = now.format(USER_REAL_TIME),
            clientOpId = clientOpId,
        )
    }
}

/**
 * Types 1 and 42 share DELIVERY, which matches the isPurchase test used for the rows; 34 is STORNO
 * and every other type falls back to SALE.
 */
private fun outboxKindFor(operationType: Int): OfflineOutboxKind = when (operationType) {
    1, 42 -> OfflineOutboxKind.DELIVERY
    34 -> OfflineOutboxKind.STORNO
    else -> OfflineOutboxKind.SALE
}

/** What stops a save before anything is sent, or null. */
private fun NewOrderUiState.submitBlocker(): String? = when {
    // Checks run in order and the first match wins, so a still-loading form reports only that,
    // even with no rows.
    isLoading -> "Данните още се зареждат."
    selectedRows.isEmpty() -> "Добавете поне един ред."
    (selectedLocation?.id ?: 0) <= 0 -> "Изберете обект."
    (selectedOperationType == 1 || selectedOperationType == 42) && selectedPartner == null -> "Изберете доставчик."
    // Type 2 needs a client only outside transfer style, because a transfer has a destination
    // location instead of a partner.
    selectedOperationType == 2 && orderDraftStyle != "transfer" && selectedPartner == null -> "Изберете клиент."
    // This applies to any operation type whose form is in transfer style.
    orderDraftStyle == "transfer" && transferDestinationLocation == null -> "Изберете обект (целеви)."
    else -> null
}

/**
 * Entry point of the save button; it returns at once, and the result arrives later through
 * _newOrderState (isSaving, error, success) or through the offline dialogs.
 */
internal fun OrdersViewModel.submitOrderImpl(context: Context) {
    // A storno goes its own way: tied to its source sale, its payment before its print.
    if (_newOrderState.value.selectedOperationType == 34) return submitStornoImpl(context)
    // The application context is kept rather than the caller's, so it can safely outlive the
    // screen that started the save.
    val app = context.applicationContext
    // Set only once; saveFailed, submitOrderInternalImpl and onDocumentSaved read appContext and
    // skip their context-dependent steps while it is null.
    appContext = appContext ?: app
    val s = _newOrderState.value
    // A second tap while a save runs is ignored, because isSaving is set below before the
    // coroutine starts.
    if (s.isSaving) return
    s.submitBlocker()?.let { msg ->
        _newOrderState.update { it.copy(error = msg) }
        return
    }
    // A previous error is cleared here, so a blocker message from an earlier attempt does not
    // linger.
    _newOrderState.update { it.copy(isSaving = true, error = null) }
    viewModelScope.launch {
        try {
            // A transfer goes to the Manager by its own endpoint.
            if (s.orderDraftStyle == "transfer") return@launch submitTransferImpl(app, s)
            if (s.orderDraftStyle == "revision") return@launch submitRevisionImpl(app, s)
            if (s.orderDraftStyle == "transfer_request") {
                // A transfer request uses the same enriched rows as an ordinary document, but a
                // separate submitter.
                return@launch submitTransferRequestOrder(app, enrichRowsToSave(app, s.toCreateOperationRows()))
            }
            // The GPS tag goes into the rows' note when the setting is on.
            val rows = enrichRowsToSave(app, s.toCreateOperationRows())
            // The Manager is tried only when the user has not chosen offline mode and the network
            // check passes; otherwise the rows go straight to the offline path.
            if (!OfflineConnectionMode.isExplicitOffline(app) && isManagerNetworkReachable(app)) {
                submitOnline(rows)
            } else {
                saveWithoutManager(app, rows)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling viewModelScope still stops the coroutine; without it the
            // generic catch below would turn a cancel into an error message.
            throw e
        } catch (e: Exception) {
            // Any other failure ends the save: isSaving is cleared so the user can try again.
            _newOrderState.update { it.copy(isSaving = false, error = e.message ?: "Грешка при запис.") }
        }
    }
}

/** With price rules allowed, the Manager previews them first; changed rows wait for confirmation. */
private suspend fun OrdersViewModel.submitOnline(rows: List<CreateOperationDTO>) {
    val s = _newOrderState.value
    // The preview is skipped when rules are off or any row has no positive partner id; the rows
    // are then sent as built.
    if (!s.allowPriceRules || rows.any { (it.partnerId ?: 0) <= 0 }) {
        submitOrderInternal(rows)
        return
    }
    // Cancellation is rethrown, but any other failure gives null and the save goes on without
    // rules.
    val preview = runCatching { api.previewPriceRuleBatch(PriceRulePreviewBatchRequestDTO(priceRulePreviewRequests(rows))) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
    val body = preview?.body()
    // A failed or empty preview does not block the save: the original rows are sent unchanged.
    if (preview == null || !preview.isSuccessful || body == null) {
        submitOrderInternal(rows)
        return
    }
    // A non-blank stop message from the Manager cancels the save and is shown as the error.
    body.stopMessage?.takeIf { it.isNotBlank() }?.let { stop ->
        _newOrderState.update { it.copy(isSaving = false, error = stop) }
        return
    }
    val ruled = applyRulesBeforeSend(rows, body.results)
    // Rows are compared pairwise in order; a change is a quantity difference above 1e-9, or a
    // price or discount difference above 1e-6. For example, a price going from 10.0 to 9.5 counts
    // as a change, while floating-point noise of 1e-8 on a price does not.
    val changed = ruled.zip(rows).any { (a, b) ->
        abs(a.qtty - b.qtty) > 1e-9 || abs(a.priceOut - b.priceOut) > 1e-6 || abs(a.discount - b.discount) > 1e-6
    }
    if (!changed) {
        // With nothing changed, the ruled rows are sent at once and no preview is shown.
        submitOrderInternal(ruled)
        return
    }
    // Kept until confirmPriceRulePreviewImpl sends them; the rows shown are before-and-after pairs
    // built from ruled and original rows.
    rowsAwaitingAnswer = ruled
    _priceRulePreview.value = ruled.zip(rows).map { (after, before) ->
        OrderRulePreviewRow(
            itemName = after.goodName ?: "Стока ${after.goodId}",
            quantity = after.qtty,
            initialPrice = before.priceOut,
            finalPrice = after.priceOut,
            initialDiscount = before.discount,
            finalDiscount = after.discount,
        )
    }
}

/**
 * Sends the rows the preview held; the list and the preview are cleared first, so a second confirm
 * finds nothing and returns.
 */
internal fun OrdersViewModel.confirmPriceRulePreviewImpl() {
    val rows = rowsAwaitingAnswer
    rowsAwaitingAnswer = emptyList()
    _priceRulePreview.value = emptyList()
    if (rows.isEmpty()) return
    viewModelScope.launch { submitOrderInternal(rows) }
}

/**
 * Ends every online save. send lets a caller use its own request, and createOperation with the
 * rows is used when send is null; success goes to onDocumentSaved with online = true.
 */
internal suspend fun OrdersViewModel.submitOrderInternalImpl(
    lines: List<CreateOperationDTO>,
    send: (suspend () -> Response<ResponseBody>)? = null,
) {
    try {
        val response = send?.invoke() ?: heavyApi.createOperation(lines)
        if (!response.isSuccessful) {
            // The error body is read once; a failure reading it gives an empty string.
            val raw = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
            val msg = runCatching { JsonParser.parseString(raw).asJsonObject.managerMessage() }.getOrNull()
            // With no Manager message in the JSON, the text is the HTTP code plus at most 150
            // characters of the raw body, trimmed.
            saveFailed(msg ?: "Грешка ${response.code()} при запис. ${raw.take(150)}".trim())
            return
        }
        val json = runCatching { JsonParser.parseString(response.body()?.string().orEmpty()).asJsonObject }.getOrNull()
        // The document number is taken from acct, else from document_number; a missing, null or
        // unparsable body gives 0. For example, a body holding only document_number 57 gives 57.
        val number = json?.let { j -> listOf("acct", "document_number").firstNotNullOfOrNull { k -> j.get(k)?.takeIf { !it.isJsonNull }?.asInt } } ?: 0
        onDocumentSaved(lines, number, online = true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The connection broke while sending: the document is kept locally instead.
        val app = appContext
        // Only a network or connection failure falls back to local saving, and only once
        // appContext is known; other exceptions end in saveFailed.
        if (app != null && SettingsDiagnostics.isNetworkOrConnectionFailure(e)) {
            saveWithoutManager(app, lines)
        } else {
            saveFailed(e.message ?: "Грешка при запис.")
        }
    }
}

/** A save that went wrong: a send-later entry being sent is marked for a retry with the error. */
private suspend fun OrdersViewModel.saveFailed(error: String) {
    val app = appContext
    val id = _newOrderState.value.queueEntryId
    // Nothing is marked when the form holds no queue entry or appContext is still null.
    if (app != null && id != null) PendingOperationsStore.get(app).markRetry(id, error)
    _newOrderState.update { it.copy(isSaving = false, isLoading = false, error = error) }
}

/**
 * Takes the first non-blank primitive value among message and error; objects, arrays and blank
 * strings are skipped.
 */
private fun JsonObject.managerMessage(): String? =
    listOf("message", "error").firstNotNullOfOrNull { k -> get(k)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() } }

/**
 * Without the Manager the document goes to the offline outbox under the next local number; when
 * the outbox can't number it (no full sync yet), the no-connection dialog offers the send-later
 * queue (in explicit offline mode the reason is shown).
 */
internal suspend fun OrdersViewModel.saveWithoutManager(app: Context, rows: List<CreateOperationDTO>) {
    val s = _newOrderState.value
    // A revision is never stored offline; the save stops with an error.
    if (s.orderDraftStyle == "revision") {
        _newOrderState.update { it.copy(isSaving = false, error = "Ревизията изисква връзка с Мениджъра.") }
        return
    }
    // A send-later entry being sent stays in its queue entry (no second copy in the outbox or the queue).
    if (s.queueEntryId != null) return saveFailed("Няма връзка с Мениджъра.")
    // The selected location wins; the first row's objectId is used only when none is selected.
    val objectId = s.selectedLocation?.id ?: rows.first().objectId
    // A transfer has no offline outbox: it waits in the send-later queue.
    val local = if (s.orderDraftStyle == "transfer") {
        Result.failure(IllegalStateException("Трансферът изисква връзка с Мениджъра."))
    } else {
        // enqueueLocalAcct returns the local document number; any exception, including one meaning
        // the outbox cannot number yet, becomes a failed Result.
        runCatching { enqueueLocalAcct(app, outboxKindFor(s.selectedOperationType), s.selectedOperationType, objectId, rows) }
    }
    // A stored document is handled like an online one, but with online = false, so no queue prompt
    // is raised.
    local.onSuccess { number ->
        onDocumentSaved(rows, number, online = false)
        return
    }
    val reason = local.exceptionOrNull()
    // A cancellation caught by runCatching is rethrown, so it does not reach the dialog below.
    if (reason is CancellationException) throw reason
    // In explicit offline mode no send-later dialog is offered; the outbox failure reason is shown
    // instead.
    if (OfflineConnectionMode.isExplicitOffline(app)) {
        _newOrderState.update { it.copy(isSaving = false, error = reason?.message ?: "Грешка при офлайн запис.") }
        return
    }
    val label = operationLabelForState(s, miDraft = false)
    // Held for sendLaterImpl; the dialog's choice decides whether these rows go to the send-later
    // queue.
    rowsAwaitingAnswer = rows
    _offlineUiState.update {
        it.copy(
            connectivityDialog = OfflineConnectivityDialogState(
                visible = true,
                message = OfflineQueueLabels.connectivityMessage(label),
                operationLabel = label,
                afterSendLater = afterSendLaterForState(s),
            ),
        )
    }
}

/**
 * The no-connection dialog's send-later answer: the held rows become a queue entry, and the form
 * is cleared for the next document.
 */
internal fun OrdersViewModel.sendLaterImpl(context: Context) {
    val app = context.applicationContext
    val rows = rowsAwaitingAnswer
    rowsAwaitingAnswer = emptyList()
    // Read before the dialog state is reset, because its label and afterSendLater are needed after
    // the reset.
    val dialog = _offlineUiState.value.connectivityDialog
    _offlineUiState.update { it.copy(connectivityDialog = OfflineConnectivityDialogState()) }
    // With no held rows, only the dialog closes.
    if (rows.isEmpty()) return
    viewModelScope.launch {
        val s = _newOrderState.value
        val store = PendingOperationsStore.get(app)
        // A transfer with a destination becomes a transfer entry from the selected location (0
        // when none) to that destination; every other document becomes an operation entry.
        val number = s.transferDestinationLocation?.takeIf { s.orderDraftStyle == "transfer" }?.let { dest ->
            store.enqueueTransfer(buildQueuedTransferPayload(s, s.selectedLocation?.id ?: 0, dest.id, rows))
        } ?: store.enqueueOperation(buildQueuedOperationPayload(s, rows))
        _offlineUiState.update { it.copy(snackbarMessage = OfflineQueueLabels.savedToQueueMessage(dialog.operationLabel, number)) }
        // The draft is cleared only after the queue has accepted the entry.
        clearDraft(app)
        // After a send-later the form is ready for the next document of the kind (or home, as the dialog said).
        _newOrderState.value = s.clearedDocument().copy(success = dialog.afterSendLater == AfterOfflineSendLater.GO_HOME)
    }
}

/**
 * Offers the first send-later entry of the open kind (a transfer, else an operation of the kind's
 * type) in the queue prompt; false when none waits.
 */
internal fun OrdersViewModel.raiseQueuePrompt(context: Context, trigger: PendingQueuePromptTrigger): Boolean {
    // Transfers are looked up as type 8 of kind TRANSFER; every other form uses its own operation
    // type as an OPERATION entry.
    val s = _newOrderState.value
    val transfer = s.orderDraftStyle == "transfer"
    val entry = PendingOperationsStore.get(context).firstPendingForOperationType(
        if (transfer) 8 else s.selectedOperationType,
        if (transfer) QueueEntryKind.TRANSFER else QueueEntryKind.OPERATION,
    ) ?: return false
    val label = PendingOperationsStore.operationLabel(entry.operationType, entry.kind)
    // The trigger is kept in the prompt so dismissQueuePrompt knows whether the screen was about
    // to leave.
    _offlineUiState.update { it.copy(queuePrompt = PendingQueuePromptState(true, entry.id, entry.localNumber, label, trigger)) }
    return true
}

/** The prompt's entry goes into the form: its save sends it to the Manager. */
internal fun OrdersViewModel.takeQueuedDocument(context: Context) {
    // The id is read before the prompt state is reset; an id that no longer matches an entry
    // leaves the form unchanged.
    val id = _offlineUiState.value.queuePrompt.queueEntryId
    _offlineUiState.update { it.copy(queuePrompt = PendingQueuePromptState()) }
    val entry = PendingOperationsStore.get(context).entryById(id) ?: return
    _newOrderState.update { applyQueueEntryToState(it, entry) }
}

/** The prompt put off: after a save the screen leaves now, as it would have without the prompt. */
internal fun OrdersViewModel.dismissQueuePrompt() {
    // Read before the reset. When the prompt held back success in onDocumentSaved, success is set
    // now, so the screen leaves as it would have.
    val trigger = _offlineUiState.value.queuePrompt.trigger
    _offlineUiState.update { it.copy(queuePrompt = PendingQueuePromptState()) }
    if (trigger == PendingQueuePromptTrigger.AFTER_SUCCESS) _newOrderState.update { it.copy(success = true) }
}

/**
 * A saved document: the stock follows it, a sale hands over to its payment (app_settings
 * pending_settlement_*, read by the settlement screen), and the receipt prints when print on save
 * is on.
 */
internal suspend fun OrdersViewModel.onDocumentSaved(rows: List<CreateOperationDTO>, documentNumber: Int, online: Boolean) {
    // s is captured before the stock refresh below, so s.storeItems still holds the stock from
    // before the save.
    val s = _newOrderState.value
    val app = appContext
    if (app != null) refreshLocalStockCacheAfterSubmit(app, s, rows, online)
    // A resent queue entry is marked sent under the number the document received.
    s.queueEntryId?.let { id -> app?.let { PendingOperationsStore.get(it).markSent(id, documentNumber) } }
    // More of the kind waits in the send-later queue: the prompt offers the next before the screen leaves.
    val prompted = app != null && online &&
        successExitModeForCurrentSubmit(s, hasPendingQueueForState(PendingOperationsStore.get(app), s, miDraft = false)) ==
        SuccessExitMode.CHECK_QUEUE_THEN_EXIT && raiseQueuePrompt(app, PendingQueuePromptTrigger.AFTER_SUCCESS)
    val net = OrdersViewModel.orderNetTotal(s.selectedRows, s.documentDiscountPercent, s.maxAllowedDiscount())
    // When vatIncluded is set the net total is used as it is; otherwise the VAT total, with the
    // same discounts and cap, is added.
    val total = if (s.vatIncluded) net else net + OrdersViewModel.orderVatTotal(s.selectedRows, s.documentDiscountPercent, s.maxAllowedDiscount())
    val partnerId = s.selectedPartner?.id
    // A transfer shares the sale's operation type: only a sale hands over to its payment and prints.
    val isSale = s.selectedOperationType == 2 && s.orderDraftStyle != "transfer"
    // A payment hand-over needs a plain sale (type 2, not in transfer style), a partner and a
    // positive number; an unnumbered save gives none.
    val settlement = if (isSale && partnerId != null && documentNumber > 0) {
        PendingSettlementAfterSale(
            partnerId = partnerId,
            documentNumber = documentNumber,
            amountStr = String.format(Locale.US, "%.2f", total),
            operationType = 2,
            posMode = s.orderDraftStyle == "pos",
        )
    } else {
        null
    }
    // The first apply is Kotlin's scope function that fills the editor; the trailing apply()
    // writes the preferences. Without a settlement nothing is written.
    app?.getSharedPreferences("app_settings", Context.MODE_PRIVATE)?.edit()?.apply {
        if (settlement != null) {
            putBoolean("pending_settlement_apply", true)
            putInt("pending_settlement_partner_id", settlement.partnerId)
            putInt("pending_settlement_document_number", settlement.documentNumber)
            putString("pending_settlement_amount_str", settlement.amountStr)
            putInt("pending_settlement_operation_type", settlement.operationType)
        }
    }?.apply()
    // storeItems is read from the current state, not from s, so the stock moved by
    // refreshLocalStockCacheAfterSubmit survives the clearing.
    _newOrderState.value = s.clearedDocument().copy(
        success = !prompted,
        storeItems = _newOrderState.value.storeItems,
        pendingSettlementAfterSale = settlement,
        infoMessages = listOf(
            if (online) "Документ № $documentNumber е записан." else "Документът е записан локално (№ $documentNumber).",
        ),
    )
    // Printing is queued only for a plain sale, and only when the print-on-save channel for sales
    // is active.
    if (app != null && PrintOnSaveChannels.isThermalChannelActive(app, "print_on_save_sale") && isSale) {
        val partner = s.selectedPartner
        queueOrderThermalPrint(
            rows = s.selectedRows,
            documentDiscountPercent = s.documentDiscountPercent,
            vatIncluded = s.vatIncluded,
            note = s.note,
            documentNumber = documentNumber,
            partnerName = partner?.company,
            partnerBulstat = partner?.bulstat,
            partnerCity = partner?.city,
            partnerAddress = partner?.address,
            maxDiscountPercent = s.maxAllowedDiscount(),
            operatorUserId = null,
            objectId = s.selectedLocation?.name,
            submitMode = OrdersViewModel.SubmitPrintMode.DEFAULT_FROM_SETTINGS,
            partnerTaxNumber = partner?.taxNo,
            partnerMol = partner?.mol,
            partnerId = partnerId,
            objectIdForBalance = s.selectedLocation?.id,
        )
    }
}

/**
 * Moves the stock shown in the form by the saved rows, and for online saves also the offline
 * repository's stock.
 */
internal fun OrdersViewModel.refreshLocalStockCacheAfterSubmitImpl(
    ctx: Context,
    state: NewOrderUiState,
    rows: List<CreateOperationDTO>,
    online: Boolean,
) {
    // The offline outbox moved its cache already when it took the document.
    if (online) OfflineRepository.get(ctx).applyLocalStockAfterOperation(rows)
    // The direction comes from the first row's type only: types 1, 42, 34 and 27 add stock, types
    // 2, 16 and 11 remove it, and any other type changes nothing.
    val sign = when (rows.firstOrNull()?.operationType) {
        1, 42, 34, 27 -> 1
        2, 16, 11 -> -1
        else -> 0
    }
    if (sign == 0) return
    val moved = state.storeItems.toMutableMap()
    // abs keeps the direction set by sign, and stock never goes below zero. For example, 5 in
    // stock and a sale of 7 gives 5 − 7 = −2, stored as 0.
    rows.forEach { r -> moved[r.goodId] = ((moved[r.goodId] ?: 0.0) + sign * abs(r.qtty)).coerceAtLeast(0.0) }
    _newOrderState.update { it.copy(storeItems = moved) }
}

internal suspend fun OrdersViewModel.fetchPartnerOpenBalanceImpl(partnerId: Int, objectId: Int?): Double {
    val app = appContext
    val objectFilter = objectId ?: 0
    // With no appContext the remote call is still tried, but nothing can be read from the cache.
    val online = app == null || !OfflineConnectionMode.isExplicitOffline(app)
    // A thrown error or an unsuccessful response (null body) gives null, which selects the cached
    // debts.
    val remote = if (online) runCatching { api.getOfflineOpenDebts(objectFilter).body() }.getOrNull() else null
    // A successful but empty remote list is used as it is, and the cache is not read.
    val debts = remote ?: app?.let { OfflineMasterDataCache.readOpenDebts(it) }.orEmpty()
    // Sums this partner's open amounts; no matching debts gives 0.0.
    return debts.filter { it.partnerId == partnerId }.sumOf { it.openAmount }
}

