package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastpos.data.model.SettlementPaymentReportDTO
import com.lanlavo.fastpos.ui.viewmodel.OrdersUserRealTimeFilter
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastpos.ui.viewmodel.SettlementPaymentDirectionFilter
import com.lanlavo.fastpos.ui.viewmodel.SettlementPaymentMethodFilter

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile private var INSTANCE: OfflineRepository? = null
        fun getInstance(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                // The application context is stored, so the singleton never holds on to an
                // Activity. The second null check stops two threads from both creating an
                // instance.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    internal val dao = OfflineDatabase.getInstance(context).offlineDao()
    private val gson = Gson()

    private suspend fun buildLocalSettlementPaymentRows(
        userRealTimeFilter: OrdersUserRealTimeFilter,
        sinceMs: Long,
        ignoreUserRealTimeFilter: Boolean = false
    ): List<SettlementPaymentReportDTO> {
        val partnersById = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        return dao.outboxByKinds(listOf("SETTLEMENT"))
            .asSequence()
            .filter {
                // Only unsent entries are kept. A sinceMs of zero or less removes the lower time
                // bound, and the user real-time filter can be skipped by flag.
                it.status != "SENT" &&
                    (sinceMs <= 0L || it.createdAtEpochMs >= sinceMs) &&
                    (ignoreUserRealTimeFilter || matchesUserRealTimeFilter(it.createdAtEpochMs, userRealTimeFilter))
            }
            .mapNotNull { entity ->
                val payload = gson.fromJson(entity.payloadJson, SettlePaymentsRequestDTO::class.java) ?: return@mapNotNull null
                val firstDoc = payload.documents.firstOrNull()
                // A payload with no documents still yields a row, with operation type 2 and
                // document number 0.
                val operationType = firstDoc?.operationType ?: 2
                val documentNumber = firstDoc?.documentNumber ?: 0
                // A missing partner gives an empty name here, whereas the document report leaves
                // it null.
                val partnerName = partnersById[payload.partnerId]?.company.orEmpty()
                val (paymentTypeName, paymentMethod) = paymentTypeLabel(payload.paymentType)
                SettlementPaymentReportDTO(
                    id = entity.id.toInt(),
                    operationType = operationType,
                    documentNumber = documentNumber,
                    partnerId = payload.partnerId,
                    partnerName = partnerName,
                    amount = payload.amount,
                    paymentType = payload.paymentType,
                    paymentTypeName = paymentTypeName,
                    paymentMethod = paymentMethod,
                    userRealtime = formatUserRealTime(entity.createdAtEpochMs)
                )
            }
            .toList()
    }

    private fun settlementRowKey(row: SettlementPaymentReportDTO): String =
        "${row.id}|${row.operationType}|${row.documentNumber}"

    private fun matchesSettlementFilters(
        row: SettlementPaymentReportDTO,
        direction: SettlementPaymentDirectionFilter,
        paymentMethod: SettlementPaymentMethodFilter
    ): Boolean {
        // Direction is decided by operation type alone, so a row is either income or expense.
        val isIncome = OrdersViewModel.isSettlementIncomeOperation(row.operationType)
        val matchesDirection = when (direction) {
            SettlementPaymentDirectionFilter.ALL -> true
            SettlementPaymentDirectionFilter.INCOME -> isIncome
            SettlementPaymentDirectionFilter.EXPENSE -> !isIncome
        }
        val matchesMethod = when (paymentMethod) {
            SettlementPaymentMethodFilter.ALL -> true
            SettlementPaymentMethodFilter.CASH -> row.paymentMethod == 1
            SettlementPaymentMethodFilter.CARD -> row.paymentMethod == 3
        }
        return matchesDirection && matchesMethod
    }

    /**
     * Any unknown payment type gets method 3, the same as card, so the CARD filter also includes
     * it. Its label still stays distinct from the card label.
     */
    private fun paymentTypeLabel(paymentTypeId: Int): Pair<String, Int> = when (paymentTypeId) {
        1 -> "Плащане в брой" to 1
        2 -> "Превод по сметка" to 2
        3 -> "Дебитна/Кредитна карта" to 3
        else -> "Друг тип плащане" to 3
    }

    private suspend fun buildLocalOutboxReportDocuments(
        reportKind: OrdersViewModel.ReportsLoadKind,
        userRealTimeFilter: OrdersUserRealTimeFilter,
        objectId: Int,
        sinceMs: Long,
        ignoreUserRealTimeFilter: Boolean
    ): List<SaleDocumentMetaDTO> {
        // Report kinds without an outbox kind produce an empty list.
        val kind = reportKindToOutboxKind(reportKind) ?: return emptyList()
        val pending = dao.outboxByKinds(listOf(kind.name))
            .filter {
                it.status != "SENT" &&
                    (sinceMs <= 0L || it.createdAtEpochMs >= sinceMs) &&
                    (ignoreUserRealTimeFilter || matchesUserRealTimeFilter(it.createdAtEpochMs, userRealTimeFilter))
            }
        // These lookups are built once per call rather than once per entity.
        val settledAmounts = settledAmountByDoc()
        val saleInvoiceKeyByDoc = saleInvoiceKeys()
        val deliveryInvoiceKeyByDoc = deliveryInvoiceKeys()
        val creditNoteInvoiceByDoc = creditNoteInvoiceMetaByDoc()
        val partnersById = OfflineMasterDataCache.readPartners(context).associateBy { it.id }
        return pending.mapNotNull { entity ->
            val rows = parseOperationRows(entity.payloadJson)
            val first = rows.firstOrNull() ?: return@mapNotNull null
            // An objectId of zero or less disables the object filter. Only the first row's object
            // is checked.
            if (objectId > 0 && first.objectId != objectId) return@mapNotNull null
            // A positive clientAcct on the entity wins over the requested acct in the payload. If
            // neither is present, the entry is dropped.
            val acct = entity.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: return@mapNotNull null
            // A non-positive operationType on the entity falls back to the one in the first
            // payload row.
            val opType = entity.operationType.takeIf { it > 0 } ?: first.operationType
            val partnerId = first.partnerId ?: 0
            val partnerName = partnersById[partnerId]?.company
            val docTotal = documentTotalFromRows(rows)
            // Every invoice and settlement lookup below uses this (operation type, acct) key.
            val key = opType to acct
            val userRealtimeText = formatUserRealTime(entity.createdAtEpochMs)
            if (reportKind == OrdersViewModel.ReportsLoadKind.CREDIT_NOTE) {
                val creditNoteMeta = creditNoteInvoiceByDoc[key]
                // Without own meta, a credit note refers to the invoice of its source document (type 2 or 16).
                val sourceInvoiceKey = run {
                    val srcDocId = first.srcDocId?.takeIf { it > 0 }
                    if (srcDocId != null) {
                        saleInvoiceKeyByDoc[2 to srcDocId] ?: saleInvoiceKeyByDoc[16 to srcDocId]
                    } else {
                        null
                    }
                }
                // The credit note's own meta takes precedence. Only without it is the note's own
                // (type, acct) key looked up in the sale map and then the delivery map.
                val invoiceKey = if (creditNoteMeta != null) {
                    creditNoteMeta.first
                } else {
                    saleInvoiceKeyByDoc[key] ?: deliveryInvoiceKeyByDoc[key]
                }
                val hasInvoice = !invoiceKey.isNullOrBlank()
                // Overpayment is clamped to zero. A total of 100.0 with 120.0 settled gives 0.0,
                // not -20.0. With nothing settled, the outstanding amount is the full total.
                val outstanding = (docTotal - (settledAmounts[key] ?: 0.0)).coerceAtLeast(0.0)
                SaleDocumentMetaDTO(
                    operationType = opType,
                    acct = acct,
                    hasInvoice = hasInvoice,
                    invoiceKey = invoiceKey,
                    outstandingAmount = outstanding,
                    sourceInvoiceKey = creditNoteMeta?.second ?: sourceInvoiceKey,
                    sourceInvoiceDate = creditNoteMeta?.third,
                    date = first.date.take(10),
                    partnerId = partnerId,
                    partnerName = partnerName,
                    userRealtime = userRealtimeText,
                    documentTotal = docTotal
                )
            } else {
                val invoiceKey = saleInvoiceKeyByDoc[key] ?: deliveryInvoiceKeyByDoc[key]
                val hasInvoice = !invoiceKey.isNullOrBlank()
                val outstanding = (docTotal - (settledAmounts[key] ?: 0.0)).coerceAtLeast(0.0)
                SaleDocumentMetaDTO(
                    operationType = opType,
                    acct = acct,
                    hasInvoice = hasInvoice,
                    invoiceKey = invoiceKey,
                    outstandingAmount = outstanding,
                    sourceInvoiceKey = null,
                    sourceInvoiceDate = null,
                    date = first.date.take(10),
                    partnerId = partnerId,
                    partnerName = partnerName,
                    userRealtime = userRealtimeText,
                    documentTotal = docTotal
                )
            }
        }
    }

}
