/*
 * Lets the operator pick a partner's past sale and reverse it as a storno, then save the storno
 * and hand it to the payment and print steps. A month of the partner's sale lines is fetched,
 * grouped into one pick per document, and marked with the invoice and fiscal-bon flags from the
 * server's sales meta. The picked sale's lines fill the request pane. Each swiped line becomes a
 * row capped at what is still returnable. On submit, the rows are checked against the sold
 * quantities and saved online with a link to the source sale, or queued offline. The pending
 * settlement and print data are then stored for the settlement screen.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.lineNetTotal
import com.lanlavo.fastpos.util.OfflineConnectionMode
import com.lanlavo.fastpos.util.SettingsDiagnostics
import com.lanlavo.fastpos.util.StornoPostSettlementPrint
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sales of both kinds (sale 2, POS sale 16) can be reversed by a storno. */
private val STORNO_SALE_TYPES = listOf(2, 16)

/**
 * Timestamp format for the sales-meta query bounds, matching the server's user real time field.
 */
private val URT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** The lot a line stands under in the rows ("NA" without one), as the storno rows keep it. */
private fun OperationDTO.rowLot(): String = lot?.trim()?.ifEmpty { null } ?: "NA"

/**
 * The partner's sales of one month (0 = this month) at the selected object, newest first, with
 * their invoice and fiscal-bon marks; [onLoaded] and [onError] run on the main thread.
 */
internal fun OrdersViewModel.loadStornoSalePicksImpl(
    monthsAgo: Int,
    onLoaded: (List<StornoCreditSalePickUi>) -> Unit,
    onError: (String) -> Unit,
) {
    // The partner and object are read from the state snapshot before launching, so a later
    // selection change does not affect this load.
    val s = _newOrderState.value
    val partner = s.selectedPartner
    val objectId = s.selectedLocation?.id
    if (partner == null || objectId == null) {
        onError("Изберете клиент и обект.")
        return
    }
    val app = appContext
    viewModelScope.launch {
        try {
            // When the app is set offline or the server cannot be reached, the network error is
            // reported at once and no request is made.
            if (app != null && (OfflineConnectionMode.isExplicitOffline(app) || !isManagerNetworkReachable(app))) {
                withContext(Dispatchers.Main) { emitStornoCreditNetworkError(onError) }
                return@launch
            }
            // The period is whole calendar months; monthsAgo 0 runs from the first to the last day
            // of the current month, and 1 covers the previous month.
            val first = LocalDate.now().minusMonths(monthsAgo.toLong()).withDayOfMonth(1)
            val last = first.plusMonths(1).minusDays(1)
            // Both sale types are loaded in one call and grouped into documents below.
            val ops = loadStornoServerRows(STORNO_SALE_TYPES, partner, objectId, first.toString(), last.toString())
            val picks = stornoSalePicksWithMeta(ops, partner, objectId, first, last)
            withContext(Dispatchers.Main) {
                if (picks.isEmpty()) emitStornoCreditEmptyPicks(onLoaded) else emitStornoCreditPicks(picks, onLoaded)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops instead of reporting an
            // error.
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // Connection failures get the network message, and any other failure gets the
                // generic load error.
                if (SettingsDiagnostics.isNetworkOrConnectionFailure(e)) emitStornoCreditNetworkError(onError)
                else emitStornoCreditLoadError(e, onError)
            }
        }
    }
}

/** One pick per sale document; the Manager's sales meta adds the invoice and the fiscal bon. */
private suspend fun OrdersViewModel.stornoSalePicksWithMeta(
    ops: List<OperationDTO>,
    partner: PartnerDTO,
    objectId: Int,
    first: LocalDate,
    last: LocalDate,
): List<StornoCreditSalePickUi> {
    // No sale lines means there are no picks, so the meta calls are skipped.
    if (ops.isEmpty()) return emptyList()
    // A failed meta call leaves the picks without invoice marks and with totals summed from their
    // lines, rather than failing the whole list.
    val meta = runCatching {
        api.getSaleDocumentsMeta(
            objectId = objectId,
            userRealTimeFrom = first.atStartOfDay().format(URT),
            userRealTimeTo = last.plusDays(1).atStartOfDay().format(URT),
            kind = "sales",
        ).body().orEmpty().filter { it.partnerId == partner.id }
    }.getOrDefault(emptyList())
    // The fiscal-bon lookup is also best effort; on failure the set is empty and only the meta
    // flag can mark a bon.
    val withBon = runCatching {
        api.getSaleAcctsWithFiscalBon(ops.map { it.documentNumber }.distinct()).body()?.acctNumbers?.toSet()
    }.getOrNull().orEmpty()
    // Lines are grouped by operation type and document number, because the two sale types can
    // reuse the same document number.
    return ops.groupBy { it.operationType to it.documentNumber }.map { (key, lines) ->
        val (opType, docNo) = key
        // The meta entry must match both the number and a compatible operation type, so a
        // same-numbered document of another kind is not borrowed.
        val m = meta.firstOrNull {
            it.documentNumber == docNo && StornoCreditSalePickUi.saleOperationTypesCompatible(it.operationType, opType)
        }
        // The document date is the latest date prefix among the lines, and userRealTime is the
        // latest value among them.
        StornoCreditSalePickUi(
            documentNumber = docNo,
            operationType = opType,
            docDate = lines.mapNotNull { it.date?.take(10) }.maxOrNull(),
            userRealTime = lines.mapNotNull { it.userRealTime }.maxOrNull(),
            totalSum = m?.documentTotal?.takeIf { it > 0.0 } ?: lines.sumOf { it.lineNetTotal() },
            invoiceNumber = m?.invoiceNumber?.trim()?.takeIf { it.isNotEmpty() },
            hasInvoice = m?.hasInvoice == true,
            hasFiscalBon = docNo in withBon || m?.hasFiscalBon == true,
        )
    }.sortedWith(stornoCreditDocDateDescending.stornoCreditThenDocumentNumberDesc())
}

/** Every line of one operation type, document or period, page by page. */
internal suspend fun OrdersViewModel.fetchPartnerSaleOperationsForStornoImpl(
    opType: Int,
    partnerId: Int,
    objectId: Int,
    dateFrom: String,
    dateTo: String,
): List<OperationDTO> {
    // Pages are requested from 1 and their rows appended in order.
    val out = mutableListOf<OperationDTO>()
    var page = 1
    while (true) {
        val r = api.getOperations(
            operationType = opType, partnerId = partnerId, dateFrom = dateFrom, dateTo = dateTo,
            objectId = objectId, page = page,
        )
        // Any failed page aborts the whole fetch, so a partial list is never returned.
        if (!r.isSuccessful) error("Грешка ${r.code()} при зареждане на продажби.")
        val rows = r.body().orEmpty()
        out += rows
        // A page under 500 rows is taken as the last; for 1200 rows the pages hold 500, 500 and
        // 200, and the loop ends after the third.
        if (rows.size < 500) return out
        page++
    }
}

/**
 * The picked sale becomes the storno's source: its lines go to the request pane, from where they
 * are swiped into the rows; the sale's invoice and fiscal bon decide the print after the payment.
 */
internal fun OrdersViewModel.loadStornoSourceSaleImpl(pick: StornoCreditSalePickUi, onError: (String) -> Unit) {
    val objectId = _newOrderState.value.selectedLocation?.id
    viewModelScope.launch {
        try {
            val r = api.getOperations(operationType = pick.operationType, documentNumber = pick.documentNumber, objectId = objectId)
            // Lines without a positive item id are dropped because they cannot become rows.
            val lines = r.body().orEmpty().filter { (it.itemId ?: 0) > 0 }
            if (!r.isSuccessful || lines.isEmpty()) {
                withContext(Dispatchers.Main) { StornoPickFailureReport(onError).invoke() }
                return@launch
            }
            // The picked sale replaces any earlier source, since the number set and the document
            // list each hold only this sale.
            _newOrderState.update {
                it.copy(
                    linkedStornoSourceDocumentNumbers = setOf(pick.documentNumber),
                    linkedStornoSourceDocuments = listOf(
                        DeliveryRequestDocUi(pick.documentNumber, lines, documentLinkedOrPrinted = pick.hasInvoice, transformedToSale = false),
                    ),
                    stornoCreditIsCreditNote = pick.isCreditNoteKind,
                    stornoSourceSaleOperationType = pick.operationType,
                    stornoSourceSaleInvoiceNumber = pick.invoiceNumber,
                    stornoSourceSaleHasFiscalBon = pick.hasFiscalBon,
                    stornoFiscalBonForm = null,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { StornoPickExceptionReport(onError, e).invoke() }
        }
    }
}

/** What is left to return of the source sale's item and lot: sold less what the rows hold. */
private fun NewOrderUiState.stornoReturnableQty(itemId: Int, lot: String): Double {
    // Lines are matched by item and by lot, normalised through rowLot, so lots are counted apart;
    // if 5 were sold and the rows hold 3, then 2 remain.
    val sold = linkedStornoSourceDocuments.flatMap { it.lines }
        .filter { it.itemId == itemId && it.rowLot() == lot }.sumOf { it.quantity ?: 0.0 }
    val taken = selectedRows.filter { it.item.id == itemId && it.lot == lot }.sumOf { it.quantity }
    return sold - taken
}

/**
 * A swiped sale line becomes a storno row with what is left to return of it, at the sale's price
 * and discount; the row's index, -2 when nothing is left, -1 for a line without an item.
 */
internal fun OrdersViewModel.addStornoRowFromSaleSwipeImpl(line: OperationDTO): Int {
    // The -1 and -2 codes let the caller tell a line without an item from a fully returned one.
    val itemId = line.itemId ?: return -1
    val s = _newOrderState.value
    val qty = s.stornoReturnableQty(itemId, line.rowLot())
    // A tolerance absorbs floating-point remainders, so a line returned exactly in full counts as
    // fully returned.
    if (qty <= 1e-9) return -2
    val fromSale = operationDtoToOrderRow(line)
    // The item comes from the loaded catalogue when present, and the base price is set to the
    // sale's price so the row keeps the sold price.
    val row = fromSale.copy(item = s.items.firstOrNull { it.id == itemId } ?: fromSale.item, quantity = qty, basePriceOut = fromSale.priceOut)
    _newOrderState.update { it.copy(selectedRows = it.selectedRows + row) }
    // The size of the snapshot before the append is the index of the new row.
    return s.selectedRows.size
}

/** A storno of a picked sale returns no more of an item than the sale holds. */
private fun NewOrderUiState.stornoQuantityBlocker(): String? {
    // A storno without a linked sale has no quantity limit.
    if (linkedStornoSourceDocuments.isEmpty()) return null
    // Rows are grouped by item and lot, so several rows of one item and lot are summed against the
    // sale together.
    for ((key, rows) in selectedRows.groupBy { it.item.id to it.lot }) {
        val sold = linkedStornoSourceDocuments.flatMap { it.lines }
            .filter { it.itemId == key.first && it.rowLot() == key.second }.sumOf { it.quantity ?: 0.0 }
        if (rows.sumOf { it.quantity } > sold + 1e-9) {
            // The amount is formatted with three decimals and its trailing zeros are stripped, so
            // 2.5 prints as 2.5 and 3 prints as 3.
            return "„${rows.first().item.name}“: за връщане са най-много ${String.format(Locale.US, "%.3f", sold).trimEnd('0').trimEnd('.')} от продажбата."
        }
    }
    return null
}

/**
 * Saves the storno (operation 34): to the Manager with the transformation that ties it to the
 * source sale, else into the offline outbox; then its payment follows on the settlement screen,
 * which prints what the source sale calls for (StornoPostSettlementPrint).
 */
internal fun OrdersViewModel.submitStornoImpl(context: Context) {
    // The application context is kept when none is stored yet, because later print and preference
    // steps read appContext.
    val app = context.applicationContext
    appContext = appContext ?: app
    val s = _newOrderState.value
    // The isSaving flag guards against double submission while a save is running.
    if (s.isSaving) return
    // The checks run in order and the first failing one is shown, so the quantity check runs only
    // when rows, object and partner are set.
    val blocker = when {
        s.selectedRows.isEmpty() -> "Добавете поне един ред."
        (s.selectedLocation?.id ?: 0) <= 0 -> "Изберете обект."
        s.selectedPartner == null -> "Изберете клиент."
        else -> s.stornoQuantityBlocker()
    }
    if (blocker != null) {
        _newOrderState.update { it.copy(error = blocker) }
        return
    }
    // isSaving is set before launching, so a second tap is rejected by the guard above.
    _newOrderState.update { it.copy(isSaving = true, error = null) }
    viewModelScope.launch {
        try {
            // The rows are built from the snapshot s taken before launch, so edits made during the
            // save are not included.
            val rows = enrichStornoRows(app, s.toCreateOperationRows())
            val online = !OfflineConnectionMode.isExplicitOffline(app) && isManagerNetworkReachable(app)
            val number = if (online) {
                val response = fetchStornoResponse(rows)
                // The body is read on success and the error body otherwise, so the server's JSON
                // message can be shown on failure.
                val raw = runCatching { (if (response.isSuccessful) response.body() else response.errorBody())?.string() }.getOrNull().orEmpty()
                val json = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                if (!response.isSuccessful) {
                    val msg = json?.get("message")?.takeIf { it.isJsonPrimitive }?.asString
                    // The server's message is used when present; otherwise the HTTP code is
                    // reported, and the catch below shows it and clears isSaving.
                    error(msg ?: "Грешка ${response.code()} при запис на сторно.")
                }
                // The document number is taken from acct, else document_number, else 0; a 0 later
                // means no settlement is offered.
                val docNo = json?.let { j -> listOf("acct", "document_number").firstNotNullOfOrNull { k -> j.get(k)?.takeIf { !it.isJsonNull }?.asInt } } ?: 0
                // Without a recorded source type, the source is treated as a plain sale of type 2.
                val srcOp = s.stornoSourceSaleOperationType ?: 2
                // A transformation is created for each linked source document, tying it to the new
                // storno number.
                s.linkedStornoSourceDocumentNumbers.forEach { srcDoc -> createStornoTransformation(srcOp, srcDoc, s, docNo) }
                refreshStockAfterStornoOnline(app, s, rows)
                docNo
            } else {
                // Offline, the storno goes into the outbox as operation 34 and the returned local
                // number is used.
                val docNo = enqueueStornoOperationDocument(app, OfflineOutboxKind.STORNO, 34, s.selectedLocation?.id ?: 0, rows)
                refreshStockAfterStornoOffline(app, s, rows)
                docNo
            }
            // The same hand-over runs for online and offline saves; the online flag only changes
            // the message.
            onStornoSaved(app, s, rows, number, online)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure clears isSaving and shows the message, leaving the document for a retry.
            _newOrderState.update { it.copy(isSaving = false, error = e.message ?: "Грешка при запис на сторно.") }
        }
    }
}

/**
 * The saved storno hands over to its payment (app_settings pending_settlement_*), and what prints
 * after the payment is kept in [OrdersViewModel.deferredSettlementReceiptPrint].
 */
private fun OrdersViewModel.onStornoSaved(
    app: Context,
    s: NewOrderUiState,
    rows: List<CreateOperationDTO>,
    documentNumber: Int,
    online: Boolean,
) {
    val maxDiscount = s.maxAllowedDiscount()
    // The net total uses the document discount capped by the maximum allowed discount; VAT is
    // added only when prices exclude it.
    val net = OrdersViewModel.orderNetTotal(s.selectedRows, s.documentDiscountPercent, maxDiscount)
    val total = if (s.vatIncluded) net else net + OrdersViewModel.orderVatTotal(s.selectedRows, s.documentDiscountPercent, maxDiscount)
    val partner = s.selectedPartner
    // The scenario is worked out here from the linked source sale's flags, and it decides what
    // prints after payment.
    val scenario = StornoPostSettlementPrint.resolveScenario(
        hasLinkedSale = s.linkedStornoSourceDocumentNumbers.isNotEmpty(),
        sourceSaleHasInvoice = s.stornoCreditIsCreditNote,
        sourceSaleHasFiscalBon = s.stornoSourceSaleHasFiscalBon,
    )
    // This snapshot is copied from s before the document is cleared, so the print after payment
    // does not depend on the later form state.
    deferredSettlementReceiptPrint = OrdersViewModel.DeferredSettlementReceiptPrint(
        operationType = 34,
        documentNumber = documentNumber,
        partnerId = partner?.id,
        objectId = s.selectedLocation?.id,
        rows = s.selectedRows,
        documentDiscountPercent = s.documentDiscountPercent,
        vatIncluded = s.vatIncluded,
        maxDiscountPercent = maxDiscount,
        note = s.note,
        partnerName = partner?.company,
        partnerBulstat = partner?.bulstat,
        partnerCity = partner?.city,
        partnerAddress = partner?.address,
        partnerTaxNo = partner?.taxNo,
        partnerMol = partner?.mol,
        operatorPrintName = s.users.firstOrNull { it.id == s.currentUserId }?.name,
        objectPrintName = s.selectedLocation?.name,
        sourceSaleOperationType = s.stornoSourceSaleOperationType,
        sourceSaleDocumentNumber = s.linkedStornoSourceDocumentNumbers.firstOrNull(),
        stornoFiscalBonForm = s.stornoFiscalBonForm,
        stornoPostSettlementScenario = scenario,
        isComplaintProtocol = StornoPostSettlementPrint.isComplaintOnly(scenario),
        receiptTemplateType = null,
        documentDate = rows.firstOrNull()?.date,
        relatedInvoiceNumber = s.stornoSourceSaleInvoiceNumber,
    )
    pendingStornoFiscalBonFormForSettlement = s.stornoFiscalBonForm
    // A settlement is created only when there is a partner and a positive document number;
    // otherwise only the complaint flag is written.
    val settlement = partner?.takeIf { documentNumber > 0 }?.let {
        // The amount is formatted with two decimals in Locale.US, so it always uses a dot as the
        // decimal point.
        PendingSettlementAfterSale(it.id, documentNumber, String.format(Locale.US, "%.2f", total), operationType = 34)
    }
    // These keys carry the hand-over to the settlement screen through shared preferences.
    app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().apply {
        if (settlement != null) {
            putBoolean("pending_settlement_apply", true)
            putInt("pending_settlement_partner_id", settlement.partnerId)
            putInt("pending_settlement_document_number", settlement.documentNumber)
            putString("pending_settlement_amount_str", settlement.amountStr)
            putInt("pending_settlement_operation_type", 34)
        }
        putBoolean("pending_complaint_protocol", StornoPostSettlementPrint.isComplaintOnly(scenario))
    }.apply()
    // The document is cleared and the success state set in one assignment, with the settlement
    // left pending for the UI.
    _newOrderState.value = s.clearedDocument().copy(
        success = true,
        pendingSettlementAfterSale = settlement,
        infoMessages = listOf(
            if (online) "Сторно № $documentNumber е записано." else "Сторното е записано локално (№ $documentNumber).",
        ),
    )
}

/** The storno's hand-over is done: the pending print marks in app_settings go. */
internal fun OrdersViewModel.clearPendingStornoPrefsImpl() {
    // Only the complaint-protocol flag is removed here; the pending_settlement_* keys stay in
    // place.
    appContext?.getSharedPreferences("app_settings", Context.MODE_PRIVATE)?.edit()
        ?.remove("pending_complaint_protocol")
        ?.apply()
}

