/*
 * Finds the sales (types 2 and 16) of one partner and location in a date range that contain a
 * given item, optionally narrowed to a lot, for picking a sale. Operation lines are fetched, lines
 * matching the item mark their document as a hit, and each hit becomes one pick. A pick has the
 * document's net total, its latest dates, the item's unit price and its lots, sorted newest first.
 * Two further Manager calls then enrich the picks: one marks documents with a fiscal bon, and one
 * supplies invoice data, dates and totals from sale document metadata. Either call may fail
 * without losing the picks.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.isInvoiced
import com.lanlavo.fastpos.data.model.lineNetTotal
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.coroutineScope

/**
 * Sales lines fetched as operations, grouped by document and operation type.
 * A sale is included iff some line matches the item; totals sum the net of all item lines on that operation.
 */
internal suspend fun OrdersViewModel.searchSalesContainingItemViaOperations(
    dateFrom: String,
    dateTo: String,
    objectId: Int,
    partnerId: Int,
    goodId: Int,
    lotName: String?,
    lotId: Int?,
): List<com.lanlavo.fastpos.ui.viewmodel.StornoCreditSalePickUi> {
    fun OperationDTO.rowMatchesItemFilter(
        goodId: Int,
        lotName: String?,
        lotId: Int?,
    ): Boolean = operationMatchesSaleItemSearchFilter(goodId, lotName, lotId)

    // Only these two sale types are fetched; the metadata lookup later pairs types through
    // saleOperationTypesCompatible.
    val saleOperationTypes = listOf(2, 16)
    val ops = coroutineScope {
        searchSalesAllRows(this, saleOperationTypes, this@searchSalesContainingItemViaOperations, partnerId, objectId, dateFrom, dateTo)
    }
    if (ops.isEmpty()) return emptyList()
    val matching = ops.filter { op -> op.rowMatchesItemFilter(goodId, lotName, lotId) }
    // Keys pair operation type with document number, so the same number under two operation types
    // counts as two separate sales.
    val matchingKeys = matching.map { it.operationType to it.documentNumber }.toSet()
    if (matchingKeys.isEmpty()) return emptyList()
    // Every line of a matching operation is kept, not just the item lines, so the total below
    // covers all item lines on that sale.
    val linesForOps = ops.filter { (it.operationType to it.documentNumber) in matchingKeys }
    // Grouped by number then type; the pair is split back into docNo and opType for the pick.
    val picks = linesForOps.groupBy { it.documentNumber to it.operationType }.map { (key, lines) ->
        val (docNo, opType) = key
        // Lines with a null or non-positive item id are left out of the total.
        val total = lines.filter { (it.itemId ?: 0) > 0 }.sumOf { it.lineNetTotal() }
        // The latest userRealTime by string order, which for same-format timestamps is also the
        // latest time.
        val docUserRealTime = lines.mapNotNull { it.userRealTime }.maxOrNull()
        // Dates are cut to their first ten characters, so the latest calendar day wins and any
        // time part is ignored.
        val docDate = lines.mapNotNull { it.date?.take(10) }.maxOrNull()
        // The unit price comes from the first matching line only; further matches with other
        // prices are not reflected.
        val oneMatching = lines.firstOrNull { it.rowMatchesItemFilter(goodId, lotName, lotId) }
        val unitPrice = oneMatching?.unitSalePriceFromOperationLine()
        // Every matching line adds one lot entry, so the same item sold in two lots on one sale
        // gives two entries.
        val saleItemLots = lines
            .filter { it.rowMatchesItemFilter(goodId, lotName, lotId) }
            .map { it.saleItemLotFromOperationLine() }
        com.lanlavo.fastpos.ui.viewmodel.StornoCreditSalePickUi(
            documentNumber = docNo,
            operationType = opType,
            docDate = docDate,
            userRealTime = docUserRealTime,
            totalSum = total,
            invoiceNumber = null,
            hasInvoice = false,
            hasFiscalBon = false,
            itemUnitPrice = unitPrice,
            itemSaleLots = saleItemLots,
        )
    }
        .sortedWith(
            compareByDescending<com.lanlavo.fastpos.ui.viewmodel.StornoCreditSalePickUi> { it.docDate }
                .thenByDescending { it.documentNumber }
        )
    // Fiscal bons are queried by document number alone, so equal numbers under two types share one
    // answer.
    val docNums = picks.map { it.documentNumber }.distinct()
    // Any failure, whether a thrown error, an unsuccessful response or an empty body, yields no
    // fiscal bons, and the search still returns results.
    val fiscalAcctSet = runCatching {
        val r = api.getSaleAcctsWithFiscalBon(docNums)
        if (r.isSuccessful) {
            r.body()?.acctNumbers?.toSet() ?: emptySet()
        } else {
            emptySet()
        }
    }.getOrDefault(emptySet())
    val picksWithFiscal = picks.map { pick ->
        pick.copy(hasFiscalBon = pick.documentNumber in fiscalAcctSet)
    }
    val fmtGw = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    // dateFrom and dateTo must be ISO dates (yyyy-MM-dd); anything else makes LocalDate.parse
    // throw and ends the search.
    val fromDay = LocalDate.parse(dateFrom)
    // The upper bound is the start of the day after dateTo, so every time on dateTo is included.
    // For example, dateTo 2024-03-05 becomes "2024-03-06 00:00:00".
    val toDayExclusive = LocalDate.parse(dateTo).plusDays(1)
    val startGw = fromDay.atStartOfDay().format(fmtGw)
    val endGw = toDayExclusive.atStartOfDay().format(fmtGw)
    // Unlike the fiscal bon call, this call is not wrapped, so an exception it throws ends the
    // search.
    val metaList = api.getSaleDocumentsMeta(
        objectId = objectId,
        userRealTimeFrom = startGw,
        userRealTimeTo = endGw,
        kind = "sales",
    )
    // If the metadata call fails, picks keep their operation-derived values and the invoice fields
    // stay at their defaults.
    if (!metaList.isSuccessful) {
        return picksWithFiscal
    }
    val picksDocNums = picksWithFiscal.map { it.documentNumber }.toSet()
    // Only metadata for the searched partner and for documents already picked is kept; a null body
    // counts as empty.
    val metaList_Partner = metaList.body()
        .orEmpty()
        .filter { it.partnerId == partnerId && it.documentNumber in picksDocNums }
    val metaByDoc = metaList_Partner.groupBy { it.documentNumber }
    fun com.lanlavo.fastpos.ui.viewmodel.StornoCreditSalePickUi.forPickUi(): com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO? {
        val list = metaByDoc[documentNumber] ?: return null
        // Prefers metadata whose operation type is compatible; otherwise falls back to the first
        // entry for that document number.
        return list.firstOrNull {
            com.lanlavo.fastpos.ui.viewmodel.StornoCreditSalePickUi.saleOperationTypesCompatible(it.operationType, operationType)
        } ?: list.firstOrNull()
    }
    // A pick with no metadata is returned unchanged. Otherwise dates from the operations win, a
    // metadata total replaces the operation total only when above 0.0, and a fiscal bon from
    // either source counts. For example, a metadata total of 0.0 keeps the summed line total.
    return picksWithFiscal.map { pick ->
        val m = pick.forPickUi() ?: return@map pick
        pick.copy(
            docDate = pick.docDate ?: m.documentDate?.take(10) ?: m.userRealTime?.take(10),
            userRealTime = pick.userRealTime ?: m.userRealTime,
            totalSum = m.documentTotal.takeIf { it > 0.0 } ?: pick.totalSum,
            invoiceNumber = m.invoiceNumber?.trim()?.takeIf { it.isNotEmpty() },
            hasInvoice = m.isInvoiced(),
            hasFiscalBon = pick.hasFiscalBon || m.hasFiscalBon,
        )
    }
}
