package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import android.util.Log
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.StoreDTO

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        private const val TAG = "OfflineSync"
        @Volatile private var INSTANCE: OfflineRepository? = null

        /**
         * Double-checked so one instance is built; it keeps the application context, never the
         * caller's, so an Activity passed in is not retained.
         */
        fun get(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private fun findServerLotForSaleRepair(
        row: CreateOperationDTO,
        stockedLots: List<StoreDTO>,
        allLots: List<StoreDTO>
    ): StoreDTO? {
        fun fromList(list: List<StoreDTO>): StoreDTO? {
            list.firstOrNull { localStoreLotMatches(it, row) }?.let { return it }
            list.firstOrNull { storeLotMatchesSaleIdentity(it, row) }?.let { return it }
            return null
        }
        // Stocked lots are tried before all lots, each with an exact local match before a
        // sale-identity match; the lot-and-id fallback below searches stocked lots only.
        fromList(stockedLots)?.let { return it }
        fromList(allLots)?.let { return it }

        val wantLot = row.lot.trim().ifBlank { "NA" }
        val wantLotId = row.lotId?.takeIf { it > 0 } ?: 1
        // A negative qtty needs the same stock as a positive one.
        val need = kotlin.math.abs(row.qtty)
        val sameCell = stockedLots.filter { sameLotIdentity(wantLot, wantLotId, it) }
        if (sameCell.isEmpty()) return null
        sameCell
            .firstOrNull { kotlin.math.abs((it.price ?: 0.0) - row.priceIn) < 1e-6 && (it.quantity ?: 0.0) + 1e-9 >= need }
            ?.let { return it }
        sameCell.firstOrNull { (it.quantity ?: 0.0) + 1e-9 >= need }?.let { return it }
        return sameCell.firstOrNull()
    }

    private fun sameLotIdentity(wantLot: String, wantLotId: Int, dto: StoreDTO): Boolean {
        val lot = dto.lot.orEmpty().trim().ifBlank { "NA" }
        if (!lot.equals(wantLot, ignoreCase = true)) return false
        val lid = dto.lotId?.takeIf { it > 0 } ?: 1
        return lid == wantLotId
    }

    private fun storeLotMatchesSaleIdentity(store: StoreDTO, row: CreateOperationDTO): Boolean {
        val rl = row.lot.trim().ifBlank { "NA" }
        val sl = store.lot.orEmpty().trim().ifBlank { "NA" }
        if (!rl.equals(sl, ignoreCase = true)) return false
        if (kotlin.math.abs((store.price ?: 0.0) - row.priceIn) >= 1e-6) return false
        // Dates are compared by their first 10 characters (the date part).
        fun normDate(v: String?) = v?.trim().orEmpty().take(10)
        val rd = normDate(row.lotEndDate)
        val sd = normDate(store.endDate)
        // A date on only one side rejects; two empty dates match.
        if (rd != sd && (rd.isNotEmpty() || sd.isNotEmpty())) return false
        val rs = row.lotSerialNo.orEmpty().trim()
        val ss = store.serialNumber.orEmpty().trim()
        if (rs != ss && (rs.isNotEmpty() || ss.isNotEmpty())) return false
        val rw = row.storageLocation.orEmpty().trim()
        val sw = store.storageLocation.orEmpty().trim()
        return rw == sw || (rw.isEmpty() && sw.isEmpty())
    }

    private suspend fun fetchStoreLotsFromServer(objectId: Int): Map<Int, List<StoreDTO>>? {
        if (objectId <= 0) return null
        return try {
            val r = api.getStore(objectId, 50_000)
            // Null means the request failed or was skipped, while an empty map means no rows came
            // back.
            if (!r.isSuccessful) null else r.body().orEmpty().groupBy { it.itemId }
        } catch (err: Throwable) {
            Log.w(TAG, "fetchStoreLotsFromServer: ${err.message}")
            null
        }
    }

    private suspend fun refreshLocalStoreFromServer(objectId: Int) {
        if (objectId <= 0) return
        // On failure the cached store is left as it was.
        try {
            val r = api.getStore(objectId, 50_000)
            if (r.isSuccessful) {
                val list = r.body().orEmpty()
                val map = list.groupBy { it.itemId }
                    .mapValues { (_, rows) -> rows.sumOf { row -> row.quantity ?: 0.0 } }
                val byItem = list.groupBy { it.itemId }
                OfflineMasterDataCache.writeStoreMap(context, map)
                OfflineMasterDataCache.writeStoreLotsByItem(context, byItem)
            }
        } catch (err: Throwable) {
            Log.w(TAG, "refreshLocalStoreFromServer: ${err.message}")
        }
    }

}
