package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastpos.data.model.OfflineSyncPackDTO

class OfflineRepository private constructor(context: Context) {
    private val context = context.applicationContext
    private val dao = OfflineDatabase.get(context).dao()
    private val gson = Gson()

    companion object {
        @Volatile
        private var instance: OfflineRepository? = null

        fun get(context: Context): OfflineRepository =
            instance ?: synchronized(this) {
                instance ?: OfflineRepository(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Applies a downloaded sync pack: caches the master data, updates the account counters
     * of [objectId], stores the sync metadata and refreshes the dependent caches.
     */
    private suspend fun applyDownloadedPack(objectId: Int, pack: OfflineSyncPackDTO) {
        val packForApply = pack.copy(openDebts = resolveOpenDebtsForSync(objectId, pack.openDebts))
        OfflineMasterDataCache.applySyncPack(context, packForApply)

        val entities = packForApply.acctCounters
            .mapNotNull { it.toAcctCounterEntity(objectId) }
        val pendingOutbox = dao.pendingOutboxCount()
        // Server counters replace local ones only when the outbox is empty. Pending entries may
        // already hold numbers issued locally, and overwriting the counters could hand those
        // numbers out again.
        val alignToServer = pendingOutbox == 0
        val entitiesComplete = resolveCompleteAcctCountersForObject(objectId, entities)
        if (alignToServer) {
            dao.replaceAcctCounters(entitiesComplete)
            OfflineMasterDataCache.saveAcctCountersSnapshot(
                context,
                entitiesComplete.map {
                    OfflineAcctCounterDTO(
                        it.operationType,
                        it.objectId,
                        maxOf(0, it.nextAcct - 1),
                        it.nextAcct,
                    )
                },
                packForApply.numberByObject,
            )
        } else {
            // Pending outbox entries exist: only align with the server counters and fill in missing types.
            applyAlignedServerCounters(objectId, packForApply.acctCounters, packForApply.numberByObject)
            val requiredTypes = requiredOfflineAcctOperTypes()
            val missingType = requiredTypes.filter { dao.getAcctCounter(it, objectId) == null }
            if (missingType.isNotEmpty()) {
                // Only types with no local counter are filled, so counters already advanced by
                // pending entries are kept.
                val fills = entitiesComplete.filter { it.operationType in missingType }
                if (fills.isNotEmpty()) {
                    dao.upsertAcctCounters(fills)
                }
            }
        }
        requireOfflineCountersReady(objectId)
        dao.upsertSyncMeta(
            OfflineSyncMetaEntity(
                lastSyncMillis = System.currentTimeMillis(),
                dataGeneration = pack.dataGeneration,
                objectId = objectId,
                deliveryRequestsJson = gson.toJson(pack.deliveryRequests),
                customerOrdersJson = gson.toJson(pack.customerOrders),
            )
        )
        // Runs after the pack is cached, so pending outbox stock changes sit on top of the
        // downloaded data.
        reapplyPendingOutboxStockToCache()
        refreshFiscalUnpCounterAfterSync()
        // A marker refresh failure is only logged, and the sync metadata already stored stays in
        // place.
        try {
            refreshPartnerItemMarkersAfterSync(packForApply)
        } catch (e: Throwable) {
            Log.w("OfflineSync", "refreshPartnerItemMarkersAfterSync: ${e.message}")
        }
    }
}
