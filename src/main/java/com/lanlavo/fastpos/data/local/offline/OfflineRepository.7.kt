package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastpos.data.model.OfflineAcctCounterDTO
import com.lanlavo.fastpos.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastpos.data.model.OfflineSyncPackDTO
import kotlinx.coroutines.coroutineScope

class OfflineRepository private constructor(
    private val context: Context,
    private val dao: OfflineDao,
    private val gson: Gson,
) {
    suspend fun refreshPartnerItemMarkersAfterSync(
        pack: OfflineSyncPackDTO,
        onProgress: (String) -> Unit,
    ) {
        // The linked set drops duplicates across the three sources and keeps their order, so total
        // counts each partner once.
        val partnerIds = linkedSetOf<Int>()
        partnerIds += OfflinePartnerMarkersCache.cachedPartnerIds(context)
        partnerIds += pack.openDebts.map { it.partnerId }.filter { it > 0 }
        partnerIds += pendingFavoritePartnerIds()
        if (partnerIds.isEmpty()) return

        val total = partnerIds.size
        var processed = 0
        coroutineScope {
            refreshPartnerMarkers(
                partnerIds = partnerIds,
                onPartnerDone = {
                    processed++
                    onProgress("Обновление: $processed/$total")
                },
            )
        }
    }

    suspend fun refreshPartnerItemMarkersForPartners(partnerIds: Collection<Int>) {
        val normalized = partnerIds.filter { it > 0 }.distinct()
        if (normalized.isEmpty()) return
        coroutineScope {
            refreshPartnerMarkers(
                partnerIds = normalized,
                onPartnerDone = {},
            )
        }
    }

    suspend fun toggleLocalFavoriteItem(
        request: FavoriteItemRequestDTO,
        add: Boolean,
    ): OfflinePartnerMarkersCache.Snapshot {
        // The local cache changes before the outbox write, so the returned snapshot reflects the
        // toggle even if no entry is queued.
        val snapshot = OfflinePartnerMarkersCache.toggleFavorite(
            context,
            partnerId = request.partnerId,
            goodId = request.goodId,
            add = add,
        )
        enqueueFavoriteOutbox(request, add)
        return snapshot
    }

    // A pending entry with the opposite action cancels out; a pending entry with the same action is kept as is.
    private suspend fun enqueueFavoriteOutbox(request: FavoriteItemRequestDTO, add: Boolean) {
        val opposite = if (add) "REMOVE" else "ADD"
        val action = if (add) "ADD" else "REMOVE"

        val pending = dao.outboxByKinds(listOf("FAVORITE"))
            .filter { it.status == "PENDING" || it.status == "ERROR" }
        // Only the first entry for the same partner and good decides the outcome; later matches
        // are not examined.
        for (entry in pending) {
            val payload: OfflineFavoriteOutboxPayload? =
                gson.fromJson(entry.payloadJson, OfflineFavoriteOutboxPayload::class.java)
            if (payload == null ||
                payload.request.partnerId != request.partnerId ||
                payload.request.goodId != request.goodId
            ) {
                continue
            }
            if (payload.action == opposite) {
                dao.deleteOutboxEntry(entry.id)
                return
            }
            if (payload.action == action) return
        }

        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "FAVORITE",
                operationType = 71,
                objectId = request.goodId,
                payloadJson = gson.toJson(OfflineFavoriteOutboxPayload(action, request)),
            ),
        )
    }

    suspend fun allocateNextInvoiceNumber(objectId: Int): String =
        formatInvoiceNumber(allocateClientAcct(101, objectId))

    suspend fun allocateCreditNoteInvoiceNumber(objectId: Int, relatedInvoiceNumber: String): String =
        allocateNextInvoiceNumber(objectId)

    private suspend fun advanceAcctCounterAfterServerAcct(
        operationType: Int,
        posId: Int,
        serverAcct: Int,
    ) {
        // Non-positive ids or numbers are ignored and leave both counter stores untouched.
        if (posId <= 0 || operationType <= 0 || serverAcct <= 0) return
        ensureAcctCounterExists(operationType, posId)
        val counter = dao.getAcctCounter(operationType, posId) ?: return
        // The counter only moves forward: with nextAcct 5 and serverAcct 9 it becomes 10, while
        // serverAcct 3 leaves it at 5, so numbers already handed out locally are never reused.
        val updatedNext = maxOf(counter.nextAcct, serverAcct + 1)
        if (updatedNext > counter.nextAcct) {
            dao.updateAcctNext(operationType, posId, updatedNext)
            updateAcctCountersSnapshotEntry(operationType, posId, updatedNext)
        }
    }

    private fun updateAcctCountersSnapshotEntry(operationType: Int, posId: Int, nextAcct: Int) {
        val opsByPos = OfflineMasterDataCache.readNumberByObject(context)
        val list = OfflineMasterDataCache.readAcctCountersSnapshot(context).toMutableList()
        // An entry with objectId <= 0 matches any pos and is then bound to posId below, so it is
        // claimed by the first pos that updates it.
        val index = list.indexOfFirst {
            it.operationType == operationType && (it.objectId == posId || it.objectId <= 0)
        }
        // The snapshot stores the highest used number, one below next and never negative: nextAcct
        // 10 gives maxAcct 9, nextAcct 0 gives 0.
        val dtoMax = maxOf(0, nextAcct - 1)
        if (index >= 0) {
            val old = list[index]
            // Fields are merged with maxOf, so an older or lower value never lowers the snapshot.
            list[index] = old.copy(
                objectId = if (old.objectId > 0) old.objectId else posId,
                maxAcct = maxOf(old.maxAcct, dtoMax),
                nextAcct = maxOf(old.nextAcct, nextAcct),
            )
        } else {
            list += OfflineAcctCounterDTO(
                operationType = operationType,
                objectId = posId,
                maxAcct = dtoMax,
                nextAcct = nextAcct,
            )
        }
        OfflineMasterDataCache.saveAcctCountersSnapshot(context, list, opsByPos)
    }

    companion object {
        @Volatile
        private var instance: OfflineRepository? = null
    }
}
