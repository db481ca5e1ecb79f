package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import androidx.room.Room
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastpos.data.model.OfflineOutboxKind
import com.lanlavo.fastpos.data.model.SettlePaymentsRequestDTO

// This file shows part of the class OfflineRepository. This part holds the private helpers
// that build and verify account counters, and the methods that queue outbox documents and settlements.
// Members used here but declared in other parts of the class:
//   suspend fun allocateClientAcct(operationType: Int, objectId: Int): Int
//   fun applyLocalStockAfterOperation(rows: List<CreateOperationDTO>)
//   private suspend fun computeAcctCountersFallback(objectId: Int): List<OfflineAcctCounterDTO>
class OfflineRepository private constructor(context: Context) {

    private val context: Context = context.applicationContext
    private val gson = Gson()

    val dao: OfflineDao = Room.databaseBuilder(
        this.context,
        OfflineDatabase::class.java,
        "fastpos_offline.db"
    ).build().offlineDao()

    private suspend fun ensureAcctCounterExists(oper: Int, objectId: Int) {
        // Non-positive object ids return without creating or checking any counter.
        if (objectId <= 0) return
        if (dao.getAcctCounter(oper, objectId) != null) return

        // Counters without an object id fall back to the object from the last sync.
        val activeObjectId = dao.getSyncMeta()?.objectId?.takeIf { it > 0 } ?: objectId
        // Snapshot entries without an object id take activeObjectId. If that differs from
        // objectId, the filter below drops them.
        val seeded = OfflineMasterDataCache.readAcctCountersSnapshot(context)
            .mapNotNull { toAcctCounterEntity(it, activeObjectId) }
            .filter { it.operationType == oper && it.objectId == objectId }

        if (seeded.isEmpty()) {
            // Thrown only when the snapshot has no usable counter for this type and object.
            // Nothing is written in that case.
            error("Липсва брояч за OperType=$oper. Направете синхронизация.")
        }
        dao.upsertAcctCounters(seeded)
    }

    private fun toAcctCounterEntity(dto: OfflineAcctCounterDTO, defaultObjectId: Int): OfflineAcctCounterEntity? {
        val operationType = dto.operationType
        if (operationType <= 0) return null
        val objectId = dto.objectId?.takeIf { it > 0 } ?: defaultObjectId
        if (objectId <= 0) return null
        // Falls back to maxAcct + 1, never below 1, when nextAcct is missing or not positive. For
        // example, maxAcct 41 gives 42, and maxAcct -5 gives 1.
        val nextAcct = dto.nextAcct?.takeIf { it > 0 } ?: (dto.maxAcct + 1).coerceAtLeast(1)
        return OfflineAcctCounterEntity(operationType = operationType, objectId = objectId, nextAcct = nextAcct)
    }

    private fun requiredOfflineAcctOperTypes(): IntArray =
        intArrayOf(1, 2, 16, 27, 34, 42, 101)

    private fun missingRequiredAcctOperTypes(entities: List<OfflineAcctCounterEntity>, activeObjectId: Int): List<Int> {
        val available = entities
            .asSequence()
            .filter { it.objectId == activeObjectId }
            .map { it.operationType }
            .toSet()
        return requiredOfflineAcctOperTypes().filterNot { it in available }
    }

    private suspend fun resolveCompleteAcctCountersForObject(objectId: Int, fromPack: List<OfflineAcctCounterEntity>): List<OfflineAcctCounterEntity> {
        if (objectId <= 0) error("Невалиден обект след синхронизация.")

        var counters = fromPack.filter { it.objectId == objectId }
        var missing = missingRequiredAcctOperTypes(counters, objectId)
        if (missing.isNotEmpty()) {
            // The fallback only fills types still missing, so counters from the pack always take
            // precedence.
            val fallbackEntities = computeAcctCountersFallback(objectId)
                .mapNotNull { toAcctCounterEntity(it, objectId) }
                .filter { it.objectId == objectId && it.operationType in missing }
            counters = counters + fallbackEntities
            // Recomputed so the error below lists only types neither source supplied.
            missing = missingRequiredAcctOperTypes(counters, objectId)
        }
        if (missing.isNotEmpty()) {
            error("Синхронизацията е неуспешна: липсват броячи за OperType=${missing.joinToString(",")}.")
        }
        return counters
    }

    private suspend fun requireOfflineCountersReady(objectId: Int) {
        if (objectId <= 0) error("Невалиден обект след синхронизация.")
        // Reads stored counters, so every required type must already be upserted for this object.
        val missing = requiredOfflineAcctOperTypes().filter { oper ->
            dao.getAcctCounter(oper, objectId) == null
        }
        if (missing.isNotEmpty()) {
            error("Синхронизацията е неуспешна: липсват броячи за OperType=${missing.joinToString(",")}.")
        }
    }


     suspend fun enqueueOperationDocument(kind: OfflineOutboxKind, operationType: Int, objectId: Int, rows: List<CreateOperationDTO>): Int {
        // Rejected before allocation, so no document number is used up.
        if (operationType == 19) error("Заявката за трансфер се записва само онлайн в Мениджъра.")
        // The same number goes into the first row, the outbox entry and the return value.
        val acctNo = allocateClientAcct(operationType, objectId)

        // Only the first row carries the document number.
        val rowsWithAcct = rows.mapIndexed { idx, r ->
            if (idx == 0) {
                r.copy(acct_no = acctNo)
            } else {
                r
            }
        }

        applyLocalStockAfterOperation(rowsWithAcct)

        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = kind.name,
                operationType = operationType,
                acctNo = acctNo,
                payloadJson = gson.toJson(rowsWithAcct)
            )
        )


        return acctNo
    }

    suspend fun enqueueSettlement(request: SettlePaymentsRequestDTO) {
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "SETTLEMENT",
                operationType = 0,
                acctNo = 0,
                payloadJson = gson.toJson(request)
            )
        )
    }

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null
    }

}
