package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastpos.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastpos.data.model.OfflineFavoriteOutboxPayload
import com.lanlavo.fastpos.data.model.OfflinePartnerOutboxPayload
import com.lanlavo.fastpos.data.model.PartnerDTO
import com.lanlavo.fastpos.data.model.PartnerItemMarkerDTO
import com.lanlavo.fastpos.data.model.toPartnerItemMarkerMaps

class OfflineRepository private constructor(
    private val context: Context,
    private val dao: OfflineDao,
    private val gson: Gson
) {

    companion object {
        @Volatile private var INSTANCE: OfflineRepository? = null

        fun getInstance(context: Context): OfflineRepository {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check stops two threads from each building a repository.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val database = OfflineFastPosDatabase.getInstance(context)
                    OfflineRepository(
                        context = context.applicationContext,
                        dao = database.offlineDao(),
                        gson = Gson()
                    ).also { INSTANCE = it }
                }
            }
        }
    }

    suspend fun enqueueLocalPartner(request: CreatePartnerRequestDTO): PartnerDTO {
        // The duplicate check throws before anything is queued or cached, so a rejected request
        // leaves no trace.
        findDuplicateCachedPartner(request)?.let { existing ->
            throw IllegalStateException(formatDuplicatePartnerMessage(existing, request))
        }
        val cached = OfflineMasterDataCache.readPartners(context)
        // Local partners get negative ids, one below the lowest local id so far.
        val localId = (cached.filter { it.id < 0 }.minOfOrNull { it.id } ?: 0) - 1
        // Example: if the lowest local id is -3, this partner gets -4 and discount code "L4". With
        // no local partners yet, it gets -1.
        val local = PartnerDTO(
            id = localId,
            company = request.company.trim(),
            city = request.city?.trim()?.ifEmpty { null },
            phoneNumber = request.phone?.trim()?.ifEmpty { null },
            groupId = request.groupId.takeIf { it > 0 },
            active = 1,
            balance = 0.0,
            discountCode = "L${-localId}",
            bulstat = request.bulstat?.trim()?.ifEmpty { null },
            address = request.address?.trim()?.ifEmpty { null },
            taxNo = request.taxNo?.trim()?.ifEmpty { null },
            mol = request.mol?.trim()?.ifEmpty { null }
        )
        val payload = OfflinePartnerOutboxPayload(localPartnerId = localId, request = request)
        // The outbox key is the local id, which ties this entry to the cached partner appended
        // below.
        dao.insertOutbox(
            OfflineOutboxEntity(
                kind = "PARTNER",
                docId = 0,
                key = localId,
                payloadJson = gson.toJson(payload)
            )
        )
        OfflineMasterDataCache.appendPartner(context, local)
        return local
    }

    fun loadLocalPartnerItemMarkers(partnerId: Int): OfflinePartnerMarkersCache.Snapshot? =
        OfflinePartnerMarkersCache.read(context, partnerId)

    suspend fun savePartnerItemMarkersFromApi(partnerId: Int, rows: List<PartnerItemMarkerDTO>) {
        savePartnerItemMarkersMerged(partnerId, rows)
    }

    /** API списъка + непреведени FAVORITE outbox промени. */
    suspend fun savePartnerItemMarkersMerged(partnerId: Int, rows: List<PartnerItemMarkerDTO>) {
        // Partners with local negative ids are never cached here.
        if (partnerId <= 0) return
        val merged = mergeServerMarkersWithPendingFavorites(partnerId, rows)
        OfflinePartnerMarkersCache.saveSnapshot(context, partnerId, merged)
    }

    private suspend fun mergeServerMarkersWithPendingFavorites(
        partnerId: Int,
        serverRows: List<PartnerItemMarkerDTO>
    ): OfflinePartnerMarkersCache.Snapshot {
        val (colours, dis) = serverRows.toPartnerItemMarkerMaps()
        val mutDis = dis.toMutableMap()
        val mutColours = colours.toMutableMap()
        for (payload in pendingFavoritePayloadsForPartner(partnerId)) {
            val goodId = payload.request.goodId
            // Entries without a positive good id are skipped.
            if (goodId <= 0) continue
            // Actions match in any case, and any other action is ignored.
            when (payload.action.uppercase()) {
                "ADD" -> {
                    // A good the server marks 72 keeps that marker. Otherwise it becomes 71 with
                    // discount 0.0.
                    if (mutColours[goodId] != 72) {
                        mutColours[goodId] = 71
                        mutDis[goodId] = 0.0
                    }
                }
                "REMOVE" -> {
                    // REMOVE clears only 71 markers, so a 72 from the server survives.
                    if (mutColours[goodId] == 71) {
                        mutColours.remove(goodId)
                        mutDis.remove(goodId)
                    }
                }
            }
        }
        return OfflinePartnerMarkersCache.Snapshot(mutColours, mutDis)
    }

    private suspend fun pendingFavoritePayloadsForPartner(partnerId: Int): List<OfflineFavoriteOutboxPayload> {
        // Only PENDING or ERROR entries count. Sorting by id replays actions in the order they
        // were queued, so a later action decides the result.
        return dao.outboxByKinds(listOf("FAVORITE"))
            .asSequence()
            .filter { it.status == "PENDING" || it.status == "ERROR" }
            .sortedBy { it.id }
            .mapNotNull { entry ->
                gson.fromJson(entry.payloadJson, OfflineFavoriteOutboxPayload::class.java)
            }
            .filter { it.request.partnerId == partnerId }
            .toList()
    }

    private suspend fun pendingFavoritePartnerIds(): Set<Int> =
        dao.outboxByKinds(listOf("FAVORITE"))
            .asSequence()
            .filter { it.status == "PENDING" || it.status == "ERROR" }
            .mapNotNull { entry ->
                gson.fromJson(entry.payloadJson, OfflineFavoriteOutboxPayload::class.java)?.request?.partnerId
            }
            .filter { it > 0 }
            .toSet()

}
