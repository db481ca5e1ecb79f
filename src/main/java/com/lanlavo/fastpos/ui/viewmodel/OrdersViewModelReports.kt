/*
 * Loads report data for the orders screens: the sales report's document lines, the period
 * recapitulation, and the lines, invoice sales and settlements used when reprinting. Each reader
 * checks OfflineConnectionMode.isExplicitOffline and then reads either the outbox
 * (OfflineRepository) or the Manager api. The sales report is tied to a generation number per
 * report kind, so a result that arrives after a newer load has started is thrown away. Most
 * reprint readers fall back to empty lists on failure instead of throwing.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.data.model.InvoiceSaleRefDTO
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.RecapitulationReportDTO
import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastpos.data.model.isInvoiced
import com.lanlavo.fastpos.data.model.lineNetTotal
import com.lanlavo.fastpos.util.OfflineConnectionMode
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/** The object and user the reports are filtered by: none (null) when not set. */
private fun reportsObjectAndUser(context: Context): Pair<Int?, Int?> {
    val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    // A stored value of 0 or less, including the -1 default for object_id, becomes null; user_id
    // defaults to 1 when unset.
    return prefs.getInt("object_id", -1).takeIf { it > 0 } to prefs.getInt("user_id", 1).takeIf { it > 0 }
}

/**
 * SalesReportsScreen's load: the period's documents through the reports load (cache, generation,
 * outbox offline), then their lines by document number, which the screen's cards sum up.
 */
internal suspend fun OrdersViewModel.loadSalesReportImpl(
    app: Context,
    filter: OrdersUserRealTimeFilter,
    generation: Int,
) {
    val kind = OrdersViewModel.ReportsLoadKind.SALES
    // Lines are fetched only if this load is still the newest for SALES, finished without an error
    // and found documents.
    loadOrders(app, kind, filter, false, 2, generation, "sales")
    val docs = _ordersState.value.reportDocuments
    if (ordersLoadGenerationByKind[kind] != generation || _ordersState.value.error != null) return
    if (docs.isEmpty()) return
    // isLoading stays on while the lines are fetched and is cleared in the same update that stores
    // them.
    _ordersState.update { it.copy(isLoading = true) }
    val lines = runCatching { reportDocumentLines(app, docs, filter) }
    // This is checked again after the suspension: if a newer load started meanwhile, it owns the
    // state and this result is dropped.
    if (ordersLoadGenerationByKind[kind] != generation) return
    // A failure shows as the exception's simple class name and message, e.g. "IOException:
    // timeout", with empty grouped lines.
    _ordersState.update {
        it.copy(
            isLoading = false,
            groupedOrders = lines.getOrDefault(emptyMap()),
            error = lines.exceptionOrNull()?.let { e -> "${e.javaClass.simpleName}: ${e.message}" },
        )
    }
}

/** The lines of [docs] by document number: the outbox's offline, else the Manager's for the period. */
private suspend fun OrdersViewModel.reportDocumentLines(
    app: Context,
    docs: List<SaleDocumentMetaDTO>,
    filter: OrdersUserRealTimeFilter,
): Map<Int, List<OperationDTO>> {
    // Offline, each document's lines are read one by one; online, one recap fetch for the period
    // covers all listed operation types.
    val lines = if (OfflineConnectionMode.isExplicitOffline(app)) {
        val repo = OfflineRepository.get(app)
        docs.flatMap { repo.localDocumentOperations(it.documentNumber, it.operationType) }
    } else {
        val (objectId, userId) = reportsObjectAndUser(app)
        val (from, to) = OrdersUserRealTimeFilter.sqlRange(filter)
        fetchRecapOperationRows(docs.map { it.operationType }.distinct(), objectId, userId, from, to)
    }
    // The online fetch spans the whole period, so only lines of listed (type, number) pairs are
    // kept. Example: lines of (1, 5) and (1, 6) with only (1, 5) listed keep just the first.
    val listed = docs.map { it.operationType to it.documentNumber }.toSet()
    return lines.filter { (it.operationType to it.documentNumber) in listed }.groupBy { it.documentNumber }
}

/**
 * The recapitulation of the period (for [printRecapitulationReport]): offline from the outbox;
 * online the Manager's report, else (its report refused) added up from the period's documents and
 * payments. Throws when the Manager can't be read.
 */
internal suspend fun OrdersViewModel.loadRecapitulationReport(
    context: Context,
    filter: OrdersUserRealTimeFilter,
): RecapitulationReportDTO {
    val (objectId, userId) = reportsObjectAndUser(context)
    if (OfflineConnectionMode.isExplicitOffline(context)) {
        // Offline ignores the filter's period and the user, and a missing object id is passed as
        // -1.
        return OfflineRepository.get(context).buildLocalRecapitulationReport(objectId ?: -1)
    }
    val (from, to) = OrdersUserRealTimeFilter.sqlRange(filter)
    val response = api.getRecapitulationReport(objectId, userId, from, to)
    // A successful response with a body is returned as is. A non-success status or an empty body
    // falls through to rebuilding from documents.
    response.body()?.takeIf { response.isSuccessful }?.let { return it }
    // Exceptions from the report call are not caught here and reach the caller.
    return buildRecapitulationFromDocuments(objectId, userId, from, to)
}

private suspend fun OrdersViewModel.buildRecapitulationFromDocuments(
    objectId: Int?,
    userId: Int?,
    from: String?,
    to: String?,
): RecapitulationReportDTO = coroutineScope {
    // The seven reads run concurrently inside coroutineScope; if any of them throws, the others
    // are cancelled and the exception propagates.
    val salesMeta = async { buildRecapSalesMeta(objectId, userId, from, to) }
    val deliveryMeta = async { fetchDeliveryMeta(objectId, userId, from, to) }
    val sales = async { buildRecapSalesRows(objectId, userId, from, to) }
    val deliveries = async { buildRecapDeliveryRows(objectId, userId, from, to) }
    val storno = async { buildRecapStornoRows(objectId, userId, from, to) }
    val credit = async { fetchCreditRows(objectId, userId, from, to) }
    val settlements = async { buildRecapSettlements(objectId, userId, from, to) }

    // Documents are counted by distinct (type, number) pair, so three lines of one document count
    // as 1.
    fun count(rows: List<OperationDTO>) = rows.map { it.operationType to it.documentNumber }.toSet().size
    fun sum(rows: List<OperationDTO>) = rows.sumOf { it.lineNetTotal() }
    // As the local recapitulation counts them: distinct invoice numbers, the invoiced documents' total.
    fun invoiced(meta: List<SaleDocumentMetaDTO>) = meta.filter { it.isInvoiced() }.let { docs ->
        docs.mapNotNull { it.invoiceNumber?.trim()?.takeIf { n -> n.isNotEmpty() } }.toSet().size to docs.sumOf { it.documentTotal }
    }
    // Invoices are counted by distinct trimmed, non-empty number, while every invoiced document's
    // total is summed. Example: two documents of 40 and 60 on invoice 100 give count 1 and sum
    // 100.
    val (invoicesIssuedCount, invoicesIssuedSum) = invoiced(salesMeta.await().body().orEmpty())
    val (invoicesReceivedCount, invoicesReceivedSum) = invoiced(deliveryMeta.await().body().orEmpty())
    val payments = settlements.await().body().orEmpty()
    // Payments are split by isSettlementIncomeOperation, and cash on hand is income minus expense:
    // 300 in and 120 out give 180.
    val income = payments.filter { OrdersViewModel.isSettlementIncomeOperation(it.operationType) }.sumOf { it.amount }
    val expense = payments.filterNot { OrdersViewModel.isSettlementIncomeOperation(it.operationType) }.sumOf { it.amount }
    // Deferreds awaited more than once return the same computed list, so sales and the others are
    // each fetched only once.
    RecapitulationReportDTO(
        salesCount = count(sales.await()),
        salesSum = sum(sales.await()),
        invoicesIssuedCount = invoicesIssuedCount,
        invoicesIssuedSum = invoicesIssuedSum,
        deliveriesCount = count(deliveries.await()),
        deliveriesSum = sum(deliveries.await()),
        invoicesReceivedCount = invoicesReceivedCount,
        invoicesReceivedSum = invoicesReceivedSum,
        stornoCount = count(storno.await()),
        stornoSum = sum(storno.await()),
        creditNotesCount = count(credit.await()),
        creditNotesSum = sum(credit.await()),
        incomeSum = income,
        expenseSum = expense,
        cashOnHand = income - expense,
    )
}

/** The lines of the invoiced sales, in their order; a sale that can't be read gives none. */
internal suspend fun OrdersViewModel.fetchOperationRowsForInvoiceSales(refs: List<InvoiceSaleRefDTO>): List<OperationDTO> =
    refs.flatMap { ref -> runCatching { documentOperations(appContext, ref.operationType, ref.documentNumber) }.getOrDefault(emptyList()) }

/**
 * Every fetched operation becomes an OrderRow, and the first operation (null when there is none)
 * is returned alongside.
 */
internal suspend fun OrdersViewModel.loadOrderRowsAndFirstOperationForSales(refs: List<InvoiceSaleRefDTO>): Pair<List<OrderRow>, OperationDTO?> =
    fetchOperationRowsForInvoiceSales(refs).let { ops -> ops.map(::operationDtoToOrderRow) to ops.firstOrNull() }

/** The lines of one document: the outbox's offline, else the Manager's. */
private suspend fun OrdersViewModel.documentOperations(
    context: Context?,
    operationType: Int,
    documentNumber: Int,
): List<OperationDTO> =
    if (context != null && OfflineConnectionMode.isExplicitOffline(context)) {
        OfflineRepository.get(context).localDocumentOperations(documentNumber, operationType)
    } else {
        // This branch also runs when context is null. A non-success response gives an empty list,
        // while a thrown call propagates to the caller.
        val r = api.getOperations(operationType = operationType, documentNumber = documentNumber, pageSize = 2000)
        if (r.isSuccessful) r.body().orEmpty() else emptyList()
    }

/**
 * The sales an invoice number covers (the outbox's offline, else the Manager's); none found: the
 * reprinted document alone.
 */
internal suspend fun OrdersViewModel.resolveSalesRefsForInvoiceNumber(
    invoiceNumber: String,
    objectId: Int?,
    operationType: Int,
    documentNumber: Int,
): List<InvoiceSaleRefDTO> {
    val app = appContext
    // Any failure reading the sales, offline or online, counts as finding none.
    val refs = runCatching {
        if (app != null && OfflineConnectionMode.isExplicitOffline(app)) {
            OfflineRepository.get(app).localSalesForInvoiceNumber(invoiceNumber)
        } else {
            api.getSalesForInvoiceNumber(invoiceNumber, objectId).body().orEmpty()
        }
    }.getOrDefault(emptyList())
    // Fallback example: with no sales found and documentNumber 42, the result is just
    // (operationType, 42); with documentNumber 0 it is empty. Either way the refs are ordered by
    // InvoiceSaleRefDocumentNumberComparator.
    return refs.ifEmpty { listOfNotNull(InvoiceSaleRefDTO(operationType, documentNumber).takeIf { documentNumber > 0 }) }
        .sortedWith(InvoiceSaleRefDocumentNumberComparator())
}

/**
 * What a complaint protocol prints as paid, and how: the settlements of the document (offline the
 * outbox's); none found: the document's total, no payment name.
 */
internal suspend fun OrdersViewModel.fetchDocumentSettlementForReprint(
    app: Context,
    operationType: Int,
    documentNumber: Int,
    partnerId: Int,
    objectId: Int?,
    userRealTime: String?,
    total: Double,
): Pair<Double?, String?> {
    // Offline reads the whole outbox settlement report with every filter open; it is narrowed to
    // the document below, like the online rows.
    val rows = runCatching {
        if (OfflineConnectionMode.isExplicitOffline(app)) {
            OfflineRepository.get(app).localSettlementPaymentsReport(
                OrdersUserRealTimeFilter.ALL,
                SettlementPaymentDirectionFilter.ALL,
                SettlementPaymentMethodFilter.ALL,
            )
        } else {
            // Paid on the document's day or later.
            val from = userRealTime?.take(10)?.takeIf { it.length == 10 }?.let { "$it 00:00:00" }
            // The first ten characters of userRealTime become the lower bound at 00:00:00. A
            // shorter or null value sends no lower bound.
            api.getSettlementPaymentsReport(objectId = objectId, userRealTimeFrom = from).body().orEmpty()
        }
    }.getOrDefault(emptyList())
        .filter { it.operationType == operationType && it.documentNumber == documentNumber && (it.partnerId == 0 || it.partnerId == partnerId) }
    // Only rows of this document count, and a row with partnerId 0 matches any partner. Example:
    // payments of 30 and 20, both named Cash, give (50.0, "Cash").
    if (rows.isEmpty()) return total to null
    return rows.sumOf { it.amount } to rows.map { it.paymentTypeName.trim() }.filter { it.isNotEmpty() }.distinct().joinToString(", ").ifEmpty { null }
}
