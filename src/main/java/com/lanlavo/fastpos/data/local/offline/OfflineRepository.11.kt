package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.LocalOpenDebt
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastpos.data.model.UninvoicedSaleDTO

class OfflineRepository(
    private val context: Context,
    private val dao: OfflineDao,
    private val gson: Gson,
) {
    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * inside stops two threads from both building an instance. The application context is kept
         * so no Activity is held by the singleton.
         */
        fun get(context: Context): OfflineRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: OfflineRepository(
                context.applicationContext,
                AppDatabase.get(context).dao(),
                Gson(),
            ).also { INSTANCE = it }
        }
    }

    /**
     * Открытые долги по документам из outbox (не SENT) для контрагента: сумма документа минус уже
     * проведённые оплаты из [settled]. Для типов 1, 2, 26, 42 долг положительный, для остальных — отрицательный.
     */
    private suspend fun buildOutboxOpenDebts(
        partnerId: Int,
        objectId: Int,
        settled: Map<Pair<Int, Int>, Double>,
    ): List<LocalOpenDebt> {
        val out = mutableListOf<LocalOpenDebt>()
        for (kind in listOf(
            OfflineOutboxKind.SALE,
            OfflineOutboxKind.DELIVERY,
            OfflineOutboxKind.STORNO,
            OfflineOutboxKind.CREDIT,
        )) {
            for (row in dao.outboxByKinds(listOf(kind.name))) {
                if (row.status == "SENT") continue
                val rows = parseOperationRows(row.payloadJson)
                if (rows.isNullOrEmpty()) continue
                val first = rows.first()
                // A missing partnerId counts as 0, so it matches only when 0 is requested.
                if ((first.partnerId ?: 0) != partnerId) continue
                // A non-positive objectId turns off the warehouse filter.
                if (objectId > 0 && first.objectId != objectId) continue
                // The row's clientAcct wins when positive, otherwise the first operation row's
                // requestedAcct is used. A document with neither is skipped.
                val docNum = row.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: continue
                // A non-positive operationType on the outbox row falls back to the first operation
                // row's type. The same (type, number) pair is the key into settled payments.
                val opType = row.operationType.takeIf { it > 0 } ?: first.operationType
                val total = documentTotalFromRows(rows)
                val settledKey = Pair(opType, docNum)
                val paidSum = settled[settledKey] ?: 0.0
                val rest = total - paidSum
                // Documents paid to within 0.01 count as closed. Example: total 100.00 with 99.995
                // paid leaves 0.005, so no debt is listed.
                if (rest <= 0.01) continue
                val date = first.date.take(10)
                when (opType) {
                    1, 2, 26, 42 ->
                        out.add(
                            LocalOpenDebt(
                                partnerId = first.partnerId ?: partnerId,
                                operationType = opType,
                                documentNumber = docNum,
                                debt = rest,
                                date = date,
                            ),
                        )
                    else ->
                        out.add(
                            LocalOpenDebt(
                                partnerId = first.partnerId ?: partnerId,
                                operationType = opType,
                                documentNumber = docNum,
                                debt = -rest,
                                date = date,
                            ),
                        )
                }
            }
        }
        return out
    }

    /** Пробивки, которых ещё нет в ответе сервера (outbox не SENT). */
    suspend fun localUninvoicedSales(partnerId: Int, objectId: Int, apiKind: String): List<UninvoicedSaleDTO> {
        // Non-positive partner ids return an empty list without reading the outbox.
        if (partnerId <= 0) return emptyList()
        val invoicedKeys =
            if (apiKind == "deliveries") deliveryInvoiceKeys() else saleInvoiceKeys()
        val kinds =
            if (apiKind == "deliveries") {
                listOf(OfflineOutboxKind.DELIVERY)
            } else {
                listOf(OfflineOutboxKind.SALE)
            }
        val locById = OfflineMasterDataCache.readLocations(context).associateBy { it.id }
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val userName = prefs.getString("user_name", null)?.trim()?.takeIf { it.isNotEmpty() }
        val payTypeByDoc = settlementPaymentTypeByDoc()
        val out = mutableListOf<UninvoicedSaleDTO>()
        for (kind in kinds) {
            for (row in dao.outboxByKinds(listOf(kind.name))) {
                if (row.status == "SENT") continue
                val rows = parseOperationRows(row.payloadJson)
                if (rows.isNullOrEmpty()) continue
                val first = rows.first()
                if ((first.partnerId ?: 0) != partnerId) continue
                if (objectId > 0 && first.objectId != objectId) continue
                val docNum = row.clientAcct.takeIf { it > 0 } ?: first.requestedAcct ?: continue
                val opType = row.operationType.takeIf { it > 0 } ?: first.operationType
                val key = Pair(opType, docNum)
                // Documents whose key is already among the invoice keys are left out.
                if (invoicedKeys.containsKey(key)) continue
                val total = documentTotalFromRows(rows)
                val date = first.date.take(10)
                val userReal = formatUserRealTime(row.createdAtEpochMs)
                out.add(
                    UninvoicedSaleDTO(
                        operationType = opType,
                        documentNumber = docNum,
                        date = date,
                        totalRub = total,
                        userName = userName,
                        warehouseName = locById[first.objectId]?.name,
                        userRealTime = userReal,
                        paymentType = payTypeByDoc[key],
                    ),
                )
            }
        }
        // Newest first by userRealTime, compared as strings; a null time sorts as "" and so ends
        // up last. Ties go by ascending document number.
        return out.sortedWith(
            compareBy<UninvoicedSaleDTO> { it.userRealTime ?: "" }
                .reversed()
                .thenBy { it.documentNumber },
        )
    }

    private suspend fun settlementPaymentTypeByDoc(): Map<Pair<Int, Int>, Int> {
        val out = mutableMapOf<Pair<Int, Int>, Int>()
        for (row in dao.outboxByKinds(listOf("SETTLEMENT"))) {
            if (row.status == "SENT") continue
            val body = gson.fromJson(row.payloadJson, SettlePaymentsRequestDTO::class.java) ?: continue
            // Settlements without a positive payment type add nothing.
            val pt = body.paymentType.takeIf { it > 0 } ?: continue
            for (d in body.documents) {
                // When several unsent settlements name the same document, the later one in
                // iteration order overwrites the payment type.
                out[Pair(d.operationType, d.documentNumber)] = pt
            }
        }
        return out
    }

}
