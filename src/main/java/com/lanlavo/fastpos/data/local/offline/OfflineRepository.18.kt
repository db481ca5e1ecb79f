package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.model.OperationDTO
import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastpos.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import java.time.Instant
import java.time.ZoneId

class OfflineRepository private constructor(context: Context) {

    /**
     * Only the application context is kept, so the singleton never holds an Activity alive.
     */
    private val context = context.applicationContext
    private val dao = OfflineDatabase.get(this.context).offlineDao()
    private val gson = Gson()

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            // Double-checked locking with @Volatile ensures only one instance is created across
            // threads.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Typy platieb iba z outboxu vyrovnaní (nie zo sync cache), len pre operácie 2 a 16.
     * Kľúč (operationType, documentNumber) podľa prvého dokladu vyrovnania.
     */
    suspend fun localSettlementPaymentTypesForPeriod(
        partnerId: Int,
        objectId: Int,
        dateFrom: String,
        dateTo: String,
    ): Map<Pair<Int, Int>, String> {
        val result = mutableMapOf<Pair<Int, Int>, String>()
        val settlements = dao.outboxByKinds(listOf("SETTLEMENT"))
        settlements.forEach { item ->
            val request = runCatching {
                gson.fromJson(item.payloadJson, SettlePaymentsRequestDTO::class.java)
            }.getOrNull() ?: return@forEach
            if (request.partnerId != partnerId) return@forEach
            // An objectId of zero or less means any object.
            if (objectId > 0 && request.objectId != objectId) return@forEach
            val doc = request.documents.firstOrNull() ?: return@forEach
            val day = Instant.ofEpochMilli(item.createdAtEpochMs)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .toString()
            // Dates are compared as strings, which works only because LocalDate.toString gives
            // yyyy-MM-dd; dateFrom and dateTo must use that exact format, and the day comes from
            // the device time zone.
            if (day < dateFrom || day > dateTo) return@forEach
            if (doc.operationType != 2 && doc.operationType != 16) return@forEach
            // If several settlements hit the same document, the last one returned by the DAO wins
            // the label.
            result[doc.operationType to doc.documentNumber] = paymentTypeLabel(request.paymentType).first
        }
        return result
    }

    /**
     * Položky dokladu z outboxu — doklad sa hľadá podľa prideleného čísla (clientAcct)
     * alebo podľa requestedAcct prvej položky.
     */
    suspend fun localDocumentOperations(documentNumber: Int, operationType: Int): List<OperationDTO> {
        val kind = com.lanlavo.fastpos.data.model.OfflineOutboxKind.fromOperationType(operationType)
        val outboxItems = dao.outboxByKinds(listOf(kind.name))
        val item = outboxItems.firstOrNull { queuedItem ->
            if (queuedItem.clientAcct == documentNumber) return@firstOrNull true
            val rows = parseOperationRows(queuedItem.payloadJson) ?: return@firstOrNull false
            val firstRow = rows.firstOrNull() ?: return@firstOrNull false
            firstRow.requestedAcct?.let { it == documentNumber } == true
        } ?: return emptyList()
        val rows = parseOperationRows(item.payloadJson) ?: return emptyList()
        // A clientAcct of zero or less means no number has been assigned yet, so the requested
        // number is shown.
        val displayDoc = if (item.clientAcct > 0) item.clientAcct else documentNumber
        val partnersById = OfflineMasterDataCache.readPartners(context)
            .associateBy { it.id }
        val locationsById = OfflineMasterDataCache.readLocations(context)
            .associateBy { it.id }
        // Line ids are 1-based and follow the payload row order.
        return rows.mapIndexed { index, row ->
            row.toOperationDto(
                documentNumber = displayDoc,
                lineId = index + 1,
                partnerName = row.partnerId?.let { partnersById[it]?.company },
                objectName = locationsById[row.objectId]?.name,
                recordedAtEpochMs = item.createdAtEpochMs,
            )
        }
    }

    suspend fun localSaleDocumentMeta(
        documentNumber: Int,
        reportKind: OrdersViewModel.ReportsLoadKind,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        objectId: Int,
    ): SaleDocumentMetaDTO? {
        return localReportDocuments(reportKind, userRealTimeFilter, objectId)
            .firstOrNull { it.documentNumber == documentNumber }
    }

    /**
     * The `when` is exhaustive, so adding a ReportsLoadKind value fails compilation until it is
     * mapped here.
     */
    private fun reportKindToOutboxKind(kind: OrdersViewModel.ReportsLoadKind): OfflineOutboxKind {
        return when (kind) {
            OrdersViewModel.ReportsLoadKind.SALES -> OfflineOutboxKind.SALE
            OrdersViewModel.ReportsLoadKind.DELIVERIES -> OfflineOutboxKind.DELIVERY
            OrdersViewModel.ReportsLoadKind.STORNO -> OfflineOutboxKind.STORNO
            OrdersViewModel.ReportsLoadKind.CREDIT_NOTE -> OfflineOutboxKind.CREDIT
        }
    }

    // Suma každého vyrovnania sa postupne rozdelí na jeho doklady (operationType, documentNumber).
    private suspend fun settledAmountByDoc(): Map<Pair<Int, Int>, Double> {
        val totals = mutableMapOf<Pair<Int, Int>, Double>()
        dao.outboxByKinds(listOf("SETTLEMENT")).forEach { item ->
            val request = gson.fromJson(item.payloadJson, com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO::class.java) ?: return@forEach
            // The settlement amount is spread greedily over its documents in list order. For
            // example, 100 over documents of 60 and 70 gives 60 and 40.
            var remaining = request.amount
            request.documents.forEach { doc ->
                if (remaining <= 0.0001) return@forEach
                val docAmount = (doc.amount ?: 0.0).takeIf { it > 0.0001 } ?: return@forEach
                val applied = minOf(remaining, docAmount)
                if (applied <= 0.0001) return@forEach
                val key = doc.operationType to doc.documentNumber
                totals[key] = (totals[key] ?: 0.0) + applied
                remaining -= applied
            }
        }
        return totals
    }

    // Uhradená suma a typ platby pre jeden doklad z outboxu vyrovnaní.
    suspend fun localSettlementForDocument(
        operationType: Int,
        documentNumber: Int,
        partnerId: Int = 0,
        objectId: Int? = null,
    ): Pair<Double, String>? {
        var amountTotal = 0.0
        var paymentTypeLabel: String? = null
        dao.outboxByKinds(listOf("SETTLEMENT")).forEach { item ->
            val request = gson.fromJson(item.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@forEach
            if (partnerId > 0 && request.partnerId != partnerId) return@forEach
            if (objectId != null && objectId > 0 && request.objectId != objectId) return@forEach
            val doc = request.documents.firstOrNull { it.documentNumber == documentNumber && it.operationType == operationType }
                ?: return@forEach
            val label = paymentTypeLabel(request.paymentType).first
            var remaining = request.amount
            request.documents.forEach { d ->
                if (remaining <= 0.0001) return@forEach
                if (d.documentNumber != documentNumber || d.operationType != operationType) return@forEach
                val docAmount = (d.amount ?: 0.0).takeIf { it > 0.0001 } ?: return@forEach
                val applied = minOf(remaining, docAmount)
                if (applied <= 0.0001) return@forEach
                amountTotal += applied
                remaining -= applied
                paymentTypeLabel = label
            }
        }
        // A label is set only when an amount was applied, so null means no settlement covered this
        // document.
        if (amountTotal <= 0.0001 && paymentTypeLabel.isNullOrBlank()) return null
        return amountTotal to (paymentTypeLabel ?: "")
    }

}
