package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastpos.data.model.UpdateSalePriceRequestDTO

class OfflineRepository private constructor(private val context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository = INSTANCE ?: synchronized(this) {
            // The application context keeps the singleton from holding an Activity.
            INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
        }
    }

    /**
     * db has no backing field, so each read calls OfflineDatabase.get(context); dao is resolved
     * once, at construction.
     */
    private val dao: OfflineDao = db.offlineDao()
    private val db: OfflineDatabase get() = OfflineDatabase.get(context)
    /**
     * Without HTML escaping, characters such as < and & are stored literally in payloads.
     */
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * Заменя локалния номер [clientAcct] със [serverAcct] в документите с указания [operationType]
     * на всички PENDING/ERROR SETTLEMENT редове в offline_outbox.
     */
    private suspend fun remapPendingSettlementsForOperation(operationType: Int, clientAcct: Int, serverAcct: Int) {
        // Non-positive numbers, or equal local and server numbers, leave nothing to remap.
        if (operationType <= 0 || clientAcct <= 0 || serverAcct <= 0 || clientAcct == serverAcct) return
        val candidates = dao.outboxByKinds(listOf("SETTLEMENT"))
            .filter { it.status == "PENDING" || it.status == "ERROR" }
        for (row in candidates) {
            // A payload that parses to null is skipped, not treated as an error.
            val dto = gson.fromJson(
                row.payloadJson,
                SettlePaymentsRequestDTO::class.java
            ) ?: continue
            val docs = dto.documents
            if (docs.isEmpty()) {
                continue
            }
            val containsLocal = docs.any { d ->
                d.operationType == operationType && d.documentNumber == clientAcct
            }
            if (!containsLocal) {
                continue
            }
            // Only documents matching both the operation type and the local number change; the
            // rest keep their order and values.
            val newDocs = docs.map { d ->
                if (d.operationType == operationType && d.documentNumber == clientAcct) {
                    d.copy(documentNumber = serverAcct)
                } else {
                    d
                }
            }
            val patched = dto.copy(documents = newDocs)
            dao.updateOutboxPayload(row.id, gson.toJson(patched))
        }
    }

    /**
     * Проверява, че всеки документ от заявката за разплащане е качен. Връща съобщение за грешка
     * за първия некачен документ или null, ако всичко е ок.
     */
    private suspend fun validateSettlementRequest(req: SettlePaymentsRequestDTO): String? {
        for (d in req.documents) {
            // Documents with a non-positive type or number are never checked, so they never block
            // a settlement.
            if (d.operationType <= 0 || d.documentNumber <= 0) {
                continue
            }
            val ok = isOperationDocumentUploaded(d.operationType, d.documentNumber)
            if (!ok) {
                return "Документ № ${d.documentNumber} (OperType ${d.operationType}) не е качен в Microinvest. " +
                    "Премахнете разплащането или качете операцията първо."
            }
        }
        return null
    }

    /**
     * Проверява дали в outbox има изпратен (SENT) ред от вида на операцията, чийто сървърен
     * или локален номер съвпада с [documentNumber].
     */
    private suspend fun isOperationDocumentUploaded(operationType: Int, documentNumber: Int): Boolean {
        val kind = OfflineOutboxKind.fromOperationType(operationType)
        val st = dao.outboxByKinds(listOf(kind.name))
        // Matching the client number too means a settlement that still carries a delivery's local
        // number counts as uploaded once that delivery is SENT.
        return st.any { e ->
            e.status == "SENT" &&
                (e.serverAcct == documentNumber || e.clientAcct == documentNumber)
        }
    }

    /**
     * Изпраща към бекенда всички запазени цени за дадената доставка и след това ги изтрива от кеша.
     */
    private suspend fun pushPendingSalePriceUpdatesForDelivery(clientAcct: Int) {
        val map = OfflineMasterDataCache.readPendingSalePriceUpdates(context)
        val list = map[clientAcct].orEmpty()
        if (list.isEmpty()) return
        for (pu in list) {
            try {
                val r = api.updateItemSalePrice(
                    UpdateSalePriceRequestDTO(
                        itemId = pu.itemId,
                        objectPriceGroup = pu.objectPriceGroup,
                        price = pu.newPrice
                    )
                )
                if (!r.isSuccessful) {
                    val err = r.errorBody()?.string().orEmpty()
                    Log.w("OfflineSync", "update-sale-price item=${pu.itemId} → HTTP ${r.code()} $err")
                }
            } catch (e: Exception) {
                Log.w("OfflineSync", "update-sale-price item=${pu.itemId}: ${e.message}")
            }
        }
        // Price updates are removed even when a request fails or throws; failures are only logged,
        // so those prices are never retried from this cache.
        OfflineMasterDataCache.removePendingSalePriceUpdates(context, clientAcct)
    }
}
