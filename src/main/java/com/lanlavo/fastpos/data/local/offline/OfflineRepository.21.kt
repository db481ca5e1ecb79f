package com.lanlavo.fastpos.data.local.offline

import android.content.Context
import com.lanlavo.fastpos.data.model.CreateOperationDTO
import com.lanlavo.fastpos.data.model.StoreDTO
import kotlin.math.abs

class OfflineRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: OfflineRepository? = null

        fun get(context: Context): OfflineRepository {
            return INSTANCE ?: synchronized(this) {
                // Holds the application context so no shorter-lived context is kept by the
                // singleton.
                INSTANCE ?: OfflineRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private fun localStoreLotMatches(store: StoreDTO, row: CreateOperationDTO): Boolean {
        // A blank lot becomes "NA" on both sides, so blank and "NA" lots match, ignoring case.
        val opLot = row.lot.trim().ifBlank { "NA" }
        val stLot = (store.lot ?: "").trim().ifBlank { "NA" }
        if (!stLot.equals(opLot, ignoreCase = true)) return false
        val opPrice = row.priceIn
        val stPrice = store.price ?: 0.0
        // Prices match within 0.000001 so floating-point rounding does not split one lot into two.
        if (abs(stPrice - opPrice) >= 0.000001) return false
        val opEnd = row.lotEndDate?.trim()?.take(10).orEmpty()
        val stEnd = store.endDate?.trim()?.take(10).orEmpty()
        // End dates compare on their first ten characters, so any time suffix is ignored; a
        // missing date only matches another missing date.
        if (opEnd != stEnd && (opEnd.isNotEmpty() || stEnd.isNotEmpty())) return false
        val opSerial = row.lotSerialNo?.trim().orEmpty()
        val stSerial = store.serialNumber?.trim().orEmpty()
        if (opSerial != stSerial && (opSerial.isNotEmpty() || stSerial.isNotEmpty())) return false
        // Lot ids of 1 or below count as unknown; ids decide the match only when both sides carry
        // one above 1.
        val opLotId = row.lotId?.takeIf { it > 1 }
        val stLotId = store.lotId?.takeIf { it > 1 }
        if (opLotId != null && stLotId != null) {
            return opLotId == stLotId
        }
        return true
    }

    private fun adjustLocalStoreLotsAfterOperation(rows: List<CreateOperationDTO>, sign: Int, objectId: Int) {
        val mode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("work_mode", 0)
        // Work modes 0 and 1 keep no lots and use the single-row path.
        if (mode == 0 || mode == 1) {
            adjustLocalStoreLotsLotlessAfterOperation(rows, sign, objectId)
            return
        }
        val map = OfflineMasterDataCache.readStoreLotsByItem(context).toMutableMap()
        rows.forEach { row ->
            val goodId = row.goodId
            if (goodId <= 0) return@forEach
            val lotId = row.lotId?.takeIf { it > 0 } ?: 1
            val lot = row.lot.trim().ifBlank { "NA" }
            val list = map[goodId]?.toMutableList() ?: mutableListOf()
            val idx = list.indexOfFirst { st -> localStoreLotMatches(st, row) }
            // The row's own sign is discarded; sign sets direction, e.g. sign -1 with qtty 3 gives
            // -3.
            val qtyDelta = sign * kotlin.math.abs(row.qtty)
            // An outgoing row with no matching lot is dropped rather than creating a negative
            // stock row.
            if (qtyDelta <= 1e-9 && idx < 0) return@forEach
            if (idx >= 0) {
                val current = list[idx]
                // Clamped at zero, e.g. 2 + (-5) gives 0; unlike the lotless path, the row stays
                // in the list.
                val newQty = ((current.quantity ?: 0.0) + qtyDelta).coerceAtLeast(0.0)
                // The operation's price replaces the stored one; lot fields the operation leaves
                // null keep their current values.
                list[idx] = current.copy(
                    quantity = newQty,
                    price = row.priceIn,
                    endDate = row.lotEndDate ?: current.endDate,
                    serialNumber = row.lotSerialNo ?: current.serialNumber,
                    productionDate = row.lotProductionDate ?: current.productionDate,
                    storageLocation = row.storageLocation ?: current.storageLocation
                )
            } else if (qtyDelta > 0.0001) {
                list.add(
                    StoreDTO(
                        objectId = objectId.takeIf { it > 0 },
                        itemId = goodId,
                        quantity = qtyDelta,
                        price = row.priceIn,
                        lot = lot,
                        lotId = lotId,
                        endDate = row.lotEndDate,
                        serialNumber = row.lotSerialNo,
                        productionDate = row.lotProductionDate,
                        storageLocation = row.storageLocation
                    )
                )
            }
            if (list.isEmpty()) map.remove(goodId) else map[goodId] = list
        }
        OfflineMasterDataCache.writeStoreLotsByItem(context, map)
    }

    /**
     * Lotless work modes keep the quantity of an item on a single store row with an empty lot and lot id 1.
     */
    private fun adjustLocalStoreLotsLotlessAfterOperation(rows: List<CreateOperationDTO>, sign: Int, objectId: Int) {
        val map = OfflineMasterDataCache.readStoreLotsByItem(context).toMutableMap()
        rows.forEach { row ->
            val goodId = row.goodId
            if (goodId <= 0) return@forEach
            val price = row.priceIn
            val list = map[goodId]?.toMutableList() ?: mutableListOf()
            // Prefers a blank or "NA" row with lot id 1 and the same price, then falls back to any
            // blank-lot row with lot id 1 at any price.
            val idx = list.indexOfFirst { st ->
                val lot = (st.lot ?: "").trim()
                (lot.isEmpty() || lot.equals("NA", ignoreCase = true)) &&
                    (st.lotId ?: 1) == 1 &&
                    abs((st.price ?: 0.0) - price) < 0.000001
            }.takeIf { it >= 0 }
                ?: list.indexOfFirst { st ->
                    (st.lot ?: "").trim().isEmpty() && (st.lotId ?: 1) == 1
                }
            val qtyDelta = sign * kotlin.math.abs(row.qtty)
            if (idx >= 0) {
                val current = list[idx]
                val newQty = ((current.quantity ?: 0.0) + qtyDelta).coerceAtLeast(0.0)
                // Rows at or below 0.0001 are removed instead of kept as empty stock.
                if (newQty <= 0.0001) {
                    list.removeAt(idx)
                } else {
                    list[idx] = current.copy(
                        objectId = objectId.takeIf { it > 0 },
                        quantity = newQty,
                        price = price,
                        lot = "",
                        lotId = 1
                    )
                }
            } else if (qtyDelta > 0.0001) {
                list.add(
                    StoreDTO(
                        objectId = objectId.takeIf { it > 0 },
                        itemId = goodId,
                        quantity = qtyDelta,
                        price = price,
                        lot = "",
                        lotId = 1
                    )
                )
            }
            if (list.isEmpty()) map.remove(goodId) else map[goodId] = list
        }
        OfflineMasterDataCache.writeStoreLotsByItem(context, map)
    }

    private fun updateLocalItemPricesAfterPurchase(rows: List<CreateOperationDTO>) {
        val items = OfflineMasterDataCache.readItems(context).toMutableList()
        var changed = false
        rows.forEach { row ->
            if (row.priceIn <= 0.0) return@forEach
            val idx = items.indexOfFirst { it.id == row.goodId }
            if (idx >= 0) {
                // Both the purchase and the selling price take the purchase price.
                items[idx] = items[idx].copy(
                    priceIn = row.priceIn,
                    price = row.priceIn
                )
                changed = true
            }
        }
        if (changed) OfflineMasterDataCache.writeItems(context, items)
    }

    private fun syncLogContext(): Pair<String, String> {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        return (prefs.getString("object_name", "")?.trim().orEmpty()) to
            (prefs.getString("user_name", "")?.trim().orEmpty())
    }

    private suspend fun resolveBaseCurrencyCode(): String {
        // A cached code skips the network call.
        OfflineMasterDataCache.readBaseCurrencyCode(context)?.let { return it }
        return runCatching {
            val resp = api.getBaseCurrency()
            // This returns from the whole function, so an unsuccessful response yields "EUR"
            // without caching it; exceptions yield "EUR" uncached as well.
            if (!resp.isSuccessful) return "EUR"
            val code = resp.body()?.currency?.trim().orEmpty().ifBlank { "EUR" }
            OfflineMasterDataCache.saveBaseCurrencyCode(context, code)
            code
        }.getOrDefault("EUR")
    }

    /**
     * A positive explicit id wins; otherwise the stored id is used, or 0 when none is stored.
     */
    private fun resolveSyncUserId(explicitUserId: Int): Int {
        if (explicitUserId > 0) return explicitUserId
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("user_id", 0)
    }

    private fun resolveSyncObjectId(explicitObjectId: Int): Int {
        if (explicitObjectId > 0) return explicitObjectId
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("object_id", 0)
    }

}
