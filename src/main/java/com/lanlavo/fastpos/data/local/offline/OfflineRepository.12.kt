package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.lanlavo.fastpos.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastpos.data.model.CreateInvoiceRequestDTO
import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO
import com.lanlavo.fastpos.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

class OfflineRepository private constructor(
    private val context: Context,
    internal val dao: OfflineDao
) {

    private companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null
    }

    // Takes the payment type over from the settled documents only when all referenced sales agree on one.
    private suspend fun resolveInvoiceRequestForUpload(
        request: CreateInvoiceRequestDTO
    ): CreateInvoiceRequestDTO {
        if (!request.useSettlementPaymentType) return request
        val byDoc = settlementPaymentTypeByDoc()
        val resolvedTypes = request.sales.mapNotNull { line ->
            byDoc[line.operationType to line.documentNumber]
        }.distinct()
        // Lines with no settlement entry are skipped, so one known type is taken even if other
        // lines are unresolved. With none or several different types, the request's own
        // paymentTypeId stays.
        return if (resolvedTypes.size == 1) {
            request.copy(paymentTypeId = resolvedTypes.first(), useSettlementPaymentType = false)
        } else {
            // The flag is cleared on every path, so the returned request is never resolved a
            // second time.
            request.copy(useSettlementPaymentType = false)
        }
    }

    private suspend fun resolveCreditNoteRequestForUpload(
        request: CreateCreditNoteRequestDTO
    ): CreateCreditNoteRequestDTO {
        if (!request.useSettlementPaymentType) return request
        val byDoc = settlementPaymentTypeByDoc()
        val key = request.creditNote.operationType to request.creditNote.documentNumber
        val pt = byDoc[key]
        // Only a positive payment type replaces the request's own; otherwise the existing
        // paymentTypeId is kept.
        return if (pt != null && pt > 0) {
            request.copy(paymentTypeId = pt, useSettlementPaymentType = false)
        } else {
            request.copy(useSettlementPaymentType = false)
        }
    }

    /** Doručené faktúry zo sync fronty (rozpracované / zlyhané alebo ešte neodoslané). */
    suspend fun localReceivedDeliveryInvoices(partnerId: Int, objectId: Int): List<UninvoicedSaleDTO> {
        if (partnerId <= 0) return emptyList()
        val deliveryKeys = deliveryInvoiceKeys()
        if (deliveryKeys.isEmpty()) return emptyList()
        val locationNames = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        val userName = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("user_name", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        return dao.outboxByKinds(listOf("DELIVERY"))
            .filter { it.status != "SENT" }
            .mapNotNull { entity ->
                val rows = parseOperationRows(entity.payloadJson)
                if (rows.isNullOrEmpty()) return@mapNotNull null
                val header = rows.first()
                if (header.partnerId != partnerId) return@mapNotNull null
                // An objectId of zero or less means every object matches.
                if (objectId > 0 && header.objectId != objectId) return@mapNotNull null
                // The account comes from the outbox entry when positive, else from the first row;
                // with neither, the delivery is dropped.
                val acct = entity.clientAcct.takeIf { it > 0 } ?: header.requestedAcct ?: return@mapNotNull null
                val operationType = entity.operationType.takeIf { it > 0 } ?: header.operationType
                // Only deliveries that already have a document number in deliveryKeys are listed.
                val docNr = deliveryKeys[operationType to acct] ?: return@mapNotNull null
                UninvoicedSaleDTO(
                    operationType = operationType,
                    acct = acct,
                    date = header.date.take(10),
                    total = documentTotalFromRows(rows),
                    userName = userName,
                    objectName = locationNames[header.objectId]?.name,
                    userRealTime = formatUserRealTime(entity.createdAtEpochMs),
                    isPartial = true,
                    documentNumber = docNr
                )
            }
            .sortedWith(
                compareBy<UninvoicedSaleDTO> { it.date }
                    .reversed()
                    .thenBy { it.userRealTime }
            )
    }

    suspend fun localReportDocuments(
        reportKind: OrdersViewModel.ReportsLoadKind,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        objectId: Int
    ): List<SaleDocumentMetaDTO> {
        val sinceMs = effectiveReportsSinceEpochMs()
        return buildLocalOutboxReportDocuments(reportKind, userRealTimeFilter, objectId, sinceMs)
            .sortedByDescending { documentMetaEpochMs(it) }
    }

    private suspend fun effectiveReportsSinceEpochMs(): Long {
        val pendingSync = dao.pendingOutboxCount()
        // While any outbox entry is pending, there is no time lower bound, so unsent documents
        // from earlier sessions still appear in reports.
        if (pendingSync > 0) return 0L
        return OfflineMasterDataCache.reportsSessionSinceEpochMs(context)
    }

    suspend fun refreshReportsSessionAfterSync(objectId: Int, userId: Int) {
        val now = System.currentTimeMillis()
        OfflineMasterDataCache.clearReportsCache(context)
        OfflineMasterDataCache.setReportsSessionStart(context, now)
        // Entries marked SENT are removed only after the new session start is stored.
        dao.deleteSentOutbox()
    }

}
